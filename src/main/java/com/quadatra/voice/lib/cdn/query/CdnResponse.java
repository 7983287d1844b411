package com.quadatra.voice.lib.cdn.query;

/**
 * Target type for the decrypted query response. It declares no fields.
 */
public class CdnResponse {}
