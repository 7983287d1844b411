/*
 * Only the contract is declared; T and V may differ, so an implementation can convert between
 * them.
 */
package com.norletix.audio.interfaces;

/**
 * A per-source cache: add takes one item of type T in, get hands one of type V out (or null).
 */
public interface AudioCache<T, V> {

    void add(T data);

    V get();
}
