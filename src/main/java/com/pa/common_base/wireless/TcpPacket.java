/*
 * Frames typed messages for a TCP channel as an 8-byte little-endian header (total length
 * including the header, then a type code) followed by a payload whose layout each nested subclass
 * defines. readPacket reads the header, picks a subclass by type code, waits for the payload to
 * start arriving, then hands a little-endian buffer to that subclass's readPayload.
 * serializePacket sizes its buffer from getPayloadSize, writes the header and then calls
 * writePayload. The two overrides must agree on the byte count, since the fixed-size ByteBuffer
 * throws on overflow and leaves zero bytes on underflow.
 */
package com.pa.common_base.wireless;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** A packet sent over a TCP channel.
  * Packets have a type and a payload. */
public class TcpPacket
{
	/**
	 * readPacket builds packets only for types 1–4, 6–10 and 12; any other code, including 0, 5,
	 * 11, 13 and 14, makes it return null.
	 */
	public static final int
			PKT_Invalid            = 0,
			PKT_InitCommandRequest = 1,
			PKT_InitCommandAck     = 2,
			PKT_InitEventRequest   = 3,
			PKT_InitEventAck       = 4,
			PKT_InitFail           = 5,
			PKT_OperationRequest   = 6,
			PKT_OperationResponse  = 7,
			PKT_Event              = 8,
			PKT_StartData          = 9,
			PKT_Data               = 10,
			PKT_Cancel             = 11,
			PKT_EndData            = 12,
			PKT_ProbeRequest       = 13,
			PKT_ProbeResponse      = 14;

	/**
	 * OperationRequest writes one of these as the first int of its payload.
	 */
	private static final int
			DATAPHASE_NOOUT = 1,
			DATAPHASE_OUT = 2,
			DATAPHASE_UNKNOWN = 3;

	/**
	 * Set only by the constructor and written by serializePacket as the second header int.
	 */
	public int
			mPacketType;

	private TcpConnection mSourceConnection;
	protected void setSourceConnection(TcpConnection connection) { mSourceConnection = connection; }
	protected TcpConnection getSourceConnection() { return mSourceConnection; }

	protected TcpPacket(int packetType) {
		mPacketType = packetType;
	}
	/**
	 * Set by readPacket to the header's total length, header bytes included; stays 0 on packets
	 * built locally.
	 */
	public long mLength;

	// Parses the raw binary payload buffer.
	protected void readPayload(ByteBuffer payload) {
		// The duplicate shares content but starts at the caller's current position, so subclasses
		// that read fields before calling super get a view positioned past those fields;
		// little-endian order is set on the copy explicitly.
		rawPayload = payload.duplicate();
		rawPayload.order(ByteOrder.LITTLE_ENDIAN);
	}

	// Returns the size of the payload in bytes.
	// Does not include type and length preamble bytes
	protected int getPayloadSize() { return 0; }

	// Writes the payload bytes to the given buffer.
	protected void writePayload(ByteBuffer buffer) { /* base implementation does nothing */ }

	// Reads a packet from the stream.
	boolean isDataPacket = false;
	/**
	 * Null on packets built locally; after readPayload, a view of the received payload.
	 */
	public ByteBuffer rawPayload;

	/**
	 * Returns null when the declared length is below 8, the type is not handled, the thread is
	 * interrupted while waiting, or no payload byte arrives in about 3 s; readFully throws
	 * EOFException if the stream ends mid-packet.
	 */
	public static TcpPacket readPacket(InputStream inputStream) throws IOException {
		// the full header is read, even when the stream hands it over in pieces
		int byteSize;

		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byte[] b = new byte[8];
		new DataInputStream(inputStream).readFully(b);
		byteBuffer.put(b);
		((Buffer) byteBuffer).position(0);

		// The length counts the header too, e.g. a StartData packet declares 8 + 4 + 8 = 20.
		byteSize = byteBuffer.getInt();

		// A length under 8 cannot even cover the header itself.
		if (byteSize < 8)
			return null;
		long packetType = byteBuffer.getInt();

		TcpPacket returnPacket;

		switch ((int) packetType) {
			case PKT_InitCommandAck:
				returnPacket = new InitCommandAck();
				break;
			case PKT_InitCommandRequest:
				returnPacket = new InitCommandRequest();
				break;
			case PKT_InitEventAck:
				returnPacket = new InitEventAck();
				break;
			case PKT_InitEventRequest:
				returnPacket = new InitEventRequest();
				break;
			case PKT_OperationRequest:
				returnPacket = new OperationRequest();
				break;
			case PKT_OperationResponse:
				returnPacket = new OperationResponse();
				break;
			case PKT_Event:
				returnPacket = new Event();
				break;
			case PKT_StartData:
				returnPacket = new StartData();
				break;
			case PKT_Data:
				returnPacket = new Data();
				break;
			case PKT_EndData:
				returnPacket = new EndData();
				break;
			default:
				returnPacket = new Error();
				((Buffer) byteBuffer).position(0);
				// Drops whatever bytes are already buffered so an unhandled packet's payload is
				// not parsed as the next header; bytes that have not arrived yet are not skipped.
				inputStream.skip(inputStream.available());
				break;
		}
		int payloadBytes = byteSize - 8;

		if (returnPacket instanceof Error) {
			return null;
		}

		returnPacket.mLength = byteSize;

		// wait for the payload to begin; the rest may not fit the socket's buffer, and is read as it comes
		int waitTime = 0;
		// Polls every 50 ms: after 60 sleeps waitTime is 3000 and the loop goes on; the 61st sleep
		// makes it 3050 and breaks. With an empty payload the loop is skipped and readPayload gets
		// an empty buffer.
		while (payloadBytes > 0 && inputStream.available() == 0) {
			waitTime += 50;
			try {
				Thread.sleep( 50 );
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see the interruption.
				Thread.currentThread().interrupt();
				return null;
			}
			if (waitTime > 3000) {
				break;
			}

		}
		// waitTime exceeds 3000 only when the loop above broke on timeout.
		if (waitTime <= 3000) {
			ByteBuffer payloadBuffer = ByteBuffer.allocate(payloadBytes);
			payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byte[] payload = new byte[payloadBytes];
			// Blocks until the whole payload arrives; the polling loop only waited for its first
			// byte.
			new DataInputStream(inputStream).readFully(payload);
			payloadBuffer.put(payload);
			((Buffer) payloadBuffer).position(0);
			returnPacket.readPayload(payloadBuffer);
			return returnPacket;
		} else {
			return null;
		}
	}

	/**
	 * e.g. an InitEventRequest with a 4-byte payload becomes 12 bytes: length 12, type 3, then the
	 * connection number, each a little-endian int.
	 */
	public byte[] serializePacket() {
		ByteBuffer outputByteBuffer = ByteBuffer.allocate(getPayloadSize() + 8);
		outputByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		outputByteBuffer.putInt(outputByteBuffer.array().length);
		outputByteBuffer.putInt(mPacketType);
		writePayload(outputByteBuffer);
		return outputByteBuffer.array();
	}




	/**
	 * Accepts any type code and has a zero-size payload, so it serializes as a bare 8-byte header.
	 */
	public static class InternalPacket extends TcpPacket
	{
		public InternalPacket(int packetType) {
			super(packetType);
		}
	}
	/**
	 * readPacket creates one for unhandled types but returns null instead of it; the second
	 * constructor carries an exception.
	 */
	public static class Error extends InternalPacket {
		public Exception mException;

		public Error() { super(PKT_Invalid); }
		public Error(Exception e) {
			this();
			mException = e;
		}
	};

	protected static abstract class InitPacket extends TcpPacket
	{
		protected InitPacket(int packetType) {
			super(packetType);
		}

		protected void readPayload(ByteBuffer payload) {
			super.readPayload(payload);
		}
	}

	/**
	 * Subclasses call super.writePayload and super.readPayload at the point in their layout where
	 * the 4-byte transaction id sits.
	 */
	protected static abstract class TransactionPacket extends TcpPacket
	{
		protected int mTransactionId;

		protected void writePayload(ByteBuffer out) {
			out.putInt(mTransactionId);
		}

		protected void readPayload(ByteBuffer bin) {
			super.readPayload(bin);
			// Reads from the buffer's current position, so subclass fields read earlier decide the
			// offset.
			mTransactionId = bin.getInt();
		}

		protected TransactionPacket(int packetType) {
			super(packetType);
		}

		protected int getPayloadSize() { return 4; }
	}


	public static class InitCommandRequest extends InitPacket
	{
		/**
		 * Each element holds one byte; only the low 8 bits are written.
		 */
		protected short[] mGuid = new short[16];
		protected String mFriendlyName;
		protected int mProtVersionMajor;
		protected int mProtVersionMinor;

		public InitCommandRequest() { super(PKT_InitCommandRequest); }

		public InitCommandRequest(String friendlyName, int protVersionMajor, int protVersionMinor, String guid) {
			this();

			mFriendlyName = friendlyName;
			mProtVersionMajor = protVersionMajor;
			mProtVersionMinor = protVersionMinor;
			// Parses two hex digits per byte, e.g. "0a1B" gives 0x0a, 0x1b. The string must have
			// even length of at most 32; an odd length makes substring throw, and a shorter string
			// leaves the remaining bytes 0.
			int curCharIndex = 0;
			while (curCharIndex < guid.length()) {
				mGuid[curCharIndex / 2] = Short.parseShort(guid.substring(curCharIndex, curCharIndex + 2), 16);
				curCharIndex += 2;
			}
		}

		/**
		 * Layout: 16 guid bytes, the UTF-16LE name, two zero terminator bytes, then one int with
		 * major in the high 16 bits, e.g. major 1 minor 0 gives 0x00010000, sent as 00 00 01 00.
		 */
		protected void writePayload(ByteBuffer out) {
			for (short guidByte : mGuid) {
				out.put((byte) (guidByte & 0xFF));
			}
			try {
				out.put(mFriendlyName.getBytes("UTF-16LE"));
				out.put((byte) 0);
				out.put((byte) 0);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			out.putInt(mProtVersionMinor + (mProtVersionMajor << 16));
		}

		protected void readPayload(ByteBuffer bin) {
			super.readPayload(bin);
		}

		/**
		 * e.g. the name "Ab" gives 16 + 4 + 2 + 4 = 26 bytes.
		 */
		protected int getPayloadSize() {
			int payloadByteCount = 0;
			payloadByteCount += 16;
			try {
				payloadByteCount += mFriendlyName.getBytes("UTF-16LE").length + 2;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			payloadByteCount += 4;
			return payloadByteCount;
		}
	}

	public static class InitCommandAck extends InitPacket
	{
		protected int mConnectionNumber;
		protected short[] mGuid = new short[16];
		protected String mFriendlyName;
		protected int mProtVersionMajor;
		protected int mProtVersionMinor;

		public InitCommandAck() { super(PKT_InitCommandAck); }

		public InitCommandAck(int connectionNumber, String friendlyName, int protVersionMajor, int protVersionMinor, String guid) {
			this();
			mConnectionNumber = connectionNumber;
		}

		public void writePayload(ByteBuffer out) {
			out.putInt(mConnectionNumber);
		}

		/**
		 * Layout read: connection number int, 16 guid bytes, a zero-terminated UTF-16LE name, then
		 * minor and major as shorts.
		 */
		protected void readPayload(ByteBuffer bin) {
			super.readPayload(bin);
			mConnectionNumber = bin.getInt();
			for (int guidIndex = 0; guidIndex < 16; guidIndex++) {
				mGuid[guidIndex] = (short) bin.get();
			}
			String curFriendlyNameString = "";
			byte nextByte;
			byte curByte = 1;
			byte prevByte = 1;
			byte prev2Byte = 1;
			// UTF-16LE name, terminated by a run of zero bytes
			while (curByte != 0 || prevByte != 0 || prev2Byte != 0) {
				nextByte = bin.get();
				if (nextByte == 0 && curByte != 0) {
					try {
						curFriendlyNameString += new String(new byte[] { curByte, nextByte }, "UTF-16LE");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				prev2Byte = prevByte;
				prevByte = curByte;
				curByte = nextByte;
			}
			mFriendlyName = curFriendlyNameString;
			// Minor comes first because the sender packs major << 16 + minor into one
			// little-endian int.
			mProtVersionMinor = bin.getShort();
			mProtVersionMajor = bin.getShort();
		}
	}

	/**
	 * Payload is the 4-byte connection number only.
	 */
	public static class InitEventRequest extends InitPacket
	{
		public InitEventRequest() { super(PKT_InitEventRequest); }

		protected int mConnectionNumber;

		public InitEventRequest(int connectionNumber) {
			this();
			mConnectionNumber = connectionNumber;
		}

		public void writePayload(ByteBuffer out) {
			out.putInt(mConnectionNumber);
		}

		protected int getPayloadSize() { return 4; }
	}

	/**
	 * Has no fields; its payload is kept only in rawPayload.
	 */
	public static class InitEventAck extends InitPacket
	{
		public InitEventAck() { super(PKT_InitEventAck); }

		protected void readPayload(ByteBuffer bin) {
			super.readPayload(bin);
		}
	}

	/**
	 * Layout: data-phase int, operation-code short, transaction id, then 4 bytes per parameter.
	 */
	public static class OperationRequest extends TransactionPacket
	{
		protected int mDataPhaseInfo;
		protected short mOperationCode;
		protected int[] mParameters = new int[0];

		public OperationRequest() { super(PKT_OperationRequest); }

		public OperationRequest(boolean hasDataPhase, int operationCode, int transactionId, int... params) {
			this();
			mDataPhaseInfo = hasDataPhase ? DATAPHASE_OUT : DATAPHASE_NOOUT;
			mOperationCode = (short) operationCode;
			mTransactionId = transactionId;
			// The varargs array is stored as given, not copied.
			mParameters = params;
		}

		public OperationRequest(boolean hasdataPhase, int operationCode, int transactionId) {
			this();
			mDataPhaseInfo = hasdataPhase ? DATAPHASE_OUT : DATAPHASE_NOOUT;
			mOperationCode = (short) operationCode;
			mTransactionId = transactionId;
			mParameters = new int[0];
		}

		protected void writePayload(ByteBuffer out) {
			out.putInt(mDataPhaseInfo);
			out.putShort(mOperationCode);
			super.writePayload(out);
			for (int param : mParameters) {
				out.putInt(param);
			}
		}

		protected void readPayload(ByteBuffer bin) {
			// These fields are read before super so the transaction id is taken from offset 6.
			mDataPhaseInfo = bin.getInt();
			mOperationCode = bin.getShort();
			super.readPayload(bin);

			// The backing array is exactly the payload, as readPacket allocates it to size; e.g.
			// 18 bytes with position 10 after the id gives 2 parameters, and a remainder under 4
			// bytes is ignored.
			mParameters = new int[(bin.array().length - bin.position()) / 4];
			for (int i = 0; i < mParameters.length; i++) {
				mParameters[i] = bin.getInt();
			}
		}

		protected int getPayloadSize() {
			// e.g. two parameters give 2 + 4 + 4 + 8 = 18 bytes.
			return 2 + 4 + super.getPayloadSize() + (mParameters.length * 4);
		}
	}

	/**
	 * Layout: response-code short, transaction id, then 4 bytes per parameter.
	 */
	public static class OperationResponse extends TransactionPacket
	{
		protected short mResponseCode;
		protected int[] mParameters = new int[0];

		public OperationResponse() { super(PKT_OperationResponse); }

		public OperationResponse(short responseCode, int transactionId, int[] parameters) {
			this();
			mResponseCode = responseCode;
			mTransactionId = transactionId;
			mParameters = parameters;
		}

		protected void writePayload(ByteBuffer out) {
			out.putShort(mResponseCode);
			super.writePayload(out);
			for (int param : mParameters) {
				out.putInt(param);
			}
		}

		protected int getPayloadSize() {
			return 2 + super.getPayloadSize() + (mParameters.length * 4);
		}

		protected void readPayload(ByteBuffer bin) {
			mResponseCode = bin.getShort();
			super.readPayload(bin);
			// Counts the bytes left after the transaction id; parameters are parsed only if at
			// most 20 bytes (5 ints) remain in whole ints, otherwise the array stays empty.
			int pos = bin.array().length - bin.position();
			if (pos <= 20 && 0 == pos % 4) {
				mParameters = new int[pos / 4];
				for (int i = 0; i < mParameters.length; i++) {
					mParameters[i] = bin.getInt();
				}
			}
		}
	}

	/**
	 * Same layout as OperationResponse with an event code in place of the response code, and at
	 * most 12 bytes (3 ints) of parameters are parsed.
	 */
	public static class Event extends TransactionPacket
	{
		protected int mEventCode;
		protected int[] mParameters = new int[0];

		public Event() { super(PKT_Event); }

		public Event(int eventCode, int transactionId, int[] parameters) {
			this();
			mEventCode = eventCode;
			mTransactionId = transactionId;
			// Copies the caller's array, so later changes to it do not affect this packet.
			mParameters = new int[parameters.length];
			for (int paramIndex = 0; paramIndex < mParameters.length && paramIndex < parameters.length; paramIndex++) {
				mParameters[paramIndex] = parameters[paramIndex];
			}
		}

		protected void writePayload(ByteBuffer out) {
			out.putShort((short) mEventCode);
			super.writePayload(out);
			for (int param : mParameters) {
				out.putInt(param);
			}
		}

		protected int getPayloadSize() {
			return 2 + super.getPayloadSize() + (mParameters.length * 4);
		}

		protected void readPayload(ByteBuffer bin) {
			// The mask keeps the code unsigned, e.g. bytes 01 C0 give 0xC001 = 49153 instead of a
			// negative value.
			mEventCode = bin.getShort() & 0xFFFF;
			super.readPayload(bin);
			int pos = bin.array().length - bin.position();
			if (pos <= 12 && 0 == pos % 4) {
				mParameters = new int[pos / 4];
				for (int i = 0; i < mParameters.length; i++) {
					mParameters[i] = bin.getInt();
				}
			}
		}

		@Override
			public String toString() {
				return super.toString()+":[EventCode: "+String.format("0x%04x", mEventCode)+", Params: "+Arrays.toString(mParameters)+"]";
			}
	}

	/**
	 * Payload is the transaction id followed by an 8-byte length, 12 bytes in all.
	 */
	public static class StartData extends TransactionPacket
	{
		public long mDataLength;

		public StartData() { super(PKT_StartData); }

		public StartData(int transactionId, long dataLength) {
			this();
			mTransactionId = transactionId;
			mDataLength = dataLength;
		}

		protected void writePayload(ByteBuffer out) {
			super.writePayload(out);
			out.putLong(mDataLength);
		}

		protected int getPayloadSize() { return super.getPayloadSize() + 8; }

		protected void readPayload(ByteBuffer bin) {
			super.readPayload(bin);
			mDataLength = bin.getLong();
		}
	}

	/**
	 * Payload is the transaction id followed by raw bytes up to the end of the packet.
	 */
	public static class Data extends TransactionPacket
	{
		public byte[] mDataPayload;

		public Data() { super(PKT_Data); }

		public Data(int transactionId, ByteBuffer dataPayload) {
			this();
			mTransactionId = transactionId;
			// Takes the whole backing array regardless of position and limit; a direct or
			// read-only buffer makes array() throw.
			mDataPayload = dataPayload.array();
		}

		public void writePayload(ByteBuffer out) {
			super.writePayload(out);
			out.put(mDataPayload);
		}

		protected int getPayloadSize() { return super.getPayloadSize() + mDataPayload.length; }

		/**
		 * Copies from the backing array, not from the buffer position, so the result does not
		 * depend on how far readPayload advanced.
		 */
		protected void readPayload(ByteBuffer bin) {
			super.readPayload(bin);
			//payload data starts after the 4-byte TransactionId
			mDataPayload = Arrays.copyOfRange(bin.array(), 4, bin.array().length);
		}
    }

	/**
	 * Same layout and handling as Data; only the type code differs.
	 */
	public static class EndData extends TransactionPacket
	{
		public byte[] mDataPayload;

		public EndData() { super(PKT_EndData); }

		public EndData(int transactionId, ByteBuffer dataPayload) {
			this();
			mTransactionId = transactionId;
			mDataPayload = dataPayload.array();
		}

		public void writePayload(ByteBuffer out) {
			super.writePayload(out);
			out.put(mDataPayload);
		}

		protected int getPayloadSize() { return super.getPayloadSize() + mDataPayload.length; }

		protected void readPayload(ByteBuffer bin) {
			super.readPayload(bin);
			//payload data starts after the 4-byte TransactionId
			mDataPayload = Arrays.copyOfRange(bin.array(), 4, bin.array().length);
		}
	}
}
