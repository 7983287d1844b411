/*
 * Keeps one shared codec entry point that turns signal objects into bytes and back, using a single
 * type-metadata store and a running message id counter. Callers register their signal classes once
 * with addTypeMetaCache, then build headers, encode signals, or decode byte arrays. The store is
 * passed to every TlvCodecUtil call, so registration must come before encoding or decoding those
 * types. Every encode or decode failure is printed and reported as null rather than thrown.
 */
package com.renvatec.tlv.v1;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.bytes.ByteTools;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TlvManagerV1 {
	/**
	 * volatile together with the double null check in getInstance makes sure only one instance is
	 * created and that it is fully built before other threads see it.
	 */
	private static volatile TlvManagerV1 instance = null;
	private DefaultTlvStore defaultTlvStore;
	private AtomicLong messageId = new AtomicLong(0);

	public static TlvManagerV1 getInstance() {
		if (instance == null) {
			synchronized (TlvManagerV1.class) {
				if (instance == null) {
					instance = new TlvManagerV1();
				}
			}
		}
		return instance;
	}

	private TlvManagerV1() {
		try {
			defaultTlvStore = new DefaultTlvStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean addTypeFlag = false;
	public void addTypeMetaCache(List<Class> typeClassList) {
		// Only the first call registers anything, because the flag is set before the loop; a class
		// that throws is skipped and the loop goes on.
		if (addTypeFlag) {
			return;
		}
		addTypeFlag = true;
		for (Class clazz : typeClassList) {
			try {
				defaultTlvStore.addTypeMetaCache(clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public TlvAccessHeader buildHeader(int msgCode, int moduleId) {
		long msgId;
		// The lock keeps the fetch and the reset together, so ids run 0 up to Integer.MAX_VALUE
		// and, after 2147483647 is handed out, the next id is 0.
		synchronized (this) {
			msgId = messageId.getAndIncrement();
			if (msgId == Integer.MAX_VALUE) {
				messageId.set(0);
			}
		}
		return TlvCodecUtil.buildHeader(msgId, moduleId, msgCode);
	}

	/**
	 * Uses the caller's id and leaves the counter untouched.
	 */
	public TlvAccessHeader buildHeader(int msgCode, int moduleId, long msgId) {
		return TlvCodecUtil.buildHeader(msgId, moduleId, msgCode);
	}

	public byte[] encodeData(TlvSignal tlvSignal) {
		byte[] data = null;
		try {
			data = TlvCodecUtil.encodeSignal(tlvSignal, defaultTlvStore);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	public byte[] encodeTlvSignalBody(TlvSignal tlvSignal) {
		byte[] data = null;
		try {
			data = TlvCodecUtil.encodeTlvSignal(tlvSignal, defaultTlvStore.getTlvFieldMeta(tlvSignal.getClass()), defaultTlvStore);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	public TlvSignal decode(byte[] data) {
		// the access header occupies the first 14 bytes
		if (data == null || data.length < TlvAccessHeader.HEADER_LENGTH) {
			return null;
		}
		int index = 0;
		byte[] headData = new byte[TlvAccessHeader.HEADER_LENGTH];
		System.arraycopy(data, index, headData, 0, headData.length);
		index = index + headData.length;

		TlvAccessHeader tlvAccessHeader = null;
		try {
			tlvAccessHeader = TlvCodecUtil.decodeHeader(TlvAccessHeader.class, headData, defaultTlvStore);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		} catch (InstantiationException e) {
			e.printStackTrace();
			return null;
		}
		// The header length counts the header itself, so the body size is that length minus
		// HEADER_LENGTH; bytes after the body are ignored.
		int bodyLength = tlvAccessHeader.getLength() - TlvAccessHeader.HEADER_LENGTH;
		if (data.length - headData.length < bodyLength) {
			MLog.e("error data head : " + DataJsonTranslation.objectToJson(tlvAccessHeader));
			MLog.e("error data : " + ByteTools.bytesToHexString(data));
			return null;
		}

		TlvSignal tlvSignal = null;
		// This is negative when the header declares a length shorter than the header itself.
		if (bodyLength < 0) return null;
		byte[] bodyData = new byte[bodyLength];
		System.arraycopy(data, index, bodyData, 0, bodyData.length);
		index = index + bodyData.length;

		try {
			// If decoding throws, null is returned and no header is set.
			tlvSignal = TlvCodecUtil.decodeTlvSignal(tlvAccessHeader, bodyData, defaultTlvStore);
			tlvSignal.setHeader(tlvAccessHeader);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return tlvSignal;
	}

	/**
	 * Decodes a bare body, with the module and code supplied by the caller instead of read from a
	 * header.
	 */
	public TlvSignal decode(int moduleId, int msgCode, byte[] data) {
		try {
			return TlvCodecUtil.decodeTlvSignal(moduleId, msgCode, data, defaultTlvStore);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
