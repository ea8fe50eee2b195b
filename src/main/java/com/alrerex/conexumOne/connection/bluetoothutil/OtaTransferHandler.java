/*
 * Turns firmware images and IR key data into byte packets for a Bluetooth peer, and tracks how far
 * each transfer has gone. Firmware goes through loadOtaData, which reads a 12-byte header and cuts
 * the rest into 20-byte chunks; callers walk them with hasNextChunk, nextChunk and advanceChunk,
 * and use buildOtaHeader and the signature-based requests around them. Key data goes through
 * sendKeyValue, sendKeyValues, sendDeviceKeys or sendData, which fill a packet list only while
 * updateState reports idle. nextPacket then hands those packets out in order, updateState tells
 * whether the next one is a head, a set-code packet or the end, and reset returns to idle for the
 * next batch.
 */
package com.alrerex.conexumOne.connection.bluetoothutil;

import android.util.Log;

import com.alrerex.conexumOne.model.DeviceRecord;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class OtaTransferHandler {

    /**
     * State codes. STATE_HEAD and STATE_SET_CODE double as the tags stored in packetKinds. No
     * method here assigns STATE_TRANSFERRING; only a caller of setState can.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_START_TRANSFER = 1;
    public static final int STATE_TRANSFERRING = 2;
    public static final int STATE_FINISH = 4;
    public static final int STATE_HEAD = 5;
    public static final int STATE_SET_CODE = 6;

    /**
     * Firmware chunks from loadOtaData and the cursor over them. chunkIndex is -1 until data is
     * loaded, which getOtaProgress reads as no progress.
     */
    private ArrayList<byte[]> otaChunks;
    private int chunkIndex;

    // 256-bit AES key
    private byte[] aesKey = new byte[32];

    /**
     * Changed by setState, start, reset and updateState. Every send method goes ahead only when
     * updateState returns STATE_IDLE.
     */
    private int state;
    /**
     * Taken from bytes 2-3 of the loaded image and written low byte first into the signature,
     * check and status requests and into the header.
     */
    private int signature;

    /**
     * Key-data packets and the index of the one nextPacket returns next. This cursor is separate
     * from chunkIndex.
     */
    private int packetIndex = 0;
    private ArrayList<byte[]> packets;
    // Head and set-code packets, told apart from IR data chunks by identity, not by length
    private final Map<byte[], Integer> packetKinds = new IdentityHashMap<>();
    private int offset;

    /**
     * Header fields parsed by loadOtaData and repacked in the same order by buildOtaHeader.
     */
    private int version;
    private int checksum;
    private int length;
    private byte otaFlag;
    private byte reserved;

    /* -------------------------------------------------------------- */

    public OtaTransferHandler() {
        state = STATE_IDLE;
        // Show current state (on startup)
        Log.i("[IRTransferHandler]", "State -> " + this.stateName(state));
        packetIndex = 0;
        otaChunks = new ArrayList<>();
        chunkIndex=-1;
        this.state = STATE_IDLE;

        new String("NONE");
    }

    /**
     * Encrypts under aesKey with the platform's default AES transformation and keeps only the
     * first 16 bytes of the ciphertext, so callers always get exactly one block back, whatever the
     * input length.
     */
    private byte[] aesEncrypt(byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
        byte[] result=new byte[16];
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(input);
        System.arraycopy(encrypted,0,result,0,16);
        return result;
    }

    /**
     * Left-pads with zeros to two characters, so "a" becomes "0a". Strings of two or more
     * characters come back unchanged.
     */
    private static String padHex(String str)
    {
        // Stores padding of required length
        StringBuilder padding = new StringBuilder();

        // Repeatedly insert the required padding
        for (int i = str.length(); i < 2; i++) {
            padding.insert(0, "0");
        }

        // Returns the padded hexadecimal string
        return padding.toString() + str;
    }

    /**
     * Packs three 16-bit values low byte first into six bytes, e.g. brandId 0x0123 gives 0x23,
     * 0x01. Bits above 16 are dropped. The hex text is only logged.
     */
    public static byte[] buildKeyPress(int brandId, int devId, int keyValue) {
        byte[] data = new byte[6];
        data[0] = (byte) (brandId & 0xff);
        data[1] = (byte) ((brandId >> 8) & 0xff);
        data[2] = (byte) (devId & 0xff);
        data[3] = (byte) ((devId >> 8) & 0xff);
        data[4] = (byte) (keyValue & 0xff);
        data[5] = (byte) ((keyValue >> 8) & 0xff);
        StringBuilder msg = new StringBuilder();
        for (int i=0;i<6;i++){
            String hex=Integer.toString(data[i] & 0xFF, 16);
            msg.append(padHex(hex));
        }
        Log.d("keyPress",msg.toString());
        return data;
    }

    /**
     * Splits a hex string into arrays of at most 20 bytes (40 characters each). For 90 characters
     * the loop runs at i = 0, 40 and 80, giving 20, 20 and 5 bytes. With an odd length the last
     * character is ignored, and if it stands alone in its slice an empty array is added. An empty
     * string gives an empty list.
     */
    private static ArrayList<byte[]> hexToChunks(String s) {
        ArrayList<byte[]> result = new ArrayList<>();
        int len = s.length();
        int packetLen = 20;
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += packetLen * 2) {
            if (len - i >= packetLen * 2) {
                data = new byte[packetLen];
            } else {
                data = new byte[(len - i) / 2];
            }
            Log.d("size",len+" "+i+" "+((len-i>=packetLen*2)?packetLen:len-i/2));

            for (int j = 0; j < data.length; j++) {
                int pos = i + (j * 2);
                data[j] = (byte) ((Character.digit(s.charAt(pos), 16) << 4)
                        + Character.digit(s.charAt(pos + 1), 16));
            }
            result.add(data);
        }
        return result;
    }

    /**
     * Sets the state without the log line that setState writes.
     */
    public void start() {
        state = STATE_START_TRANSFER;
    }

    public void setState(int newState) {
        String oldS = stateName(state);
        String newS = stateName(newState);
        state = newState;
        Log.i("[INFO]", "State Change: " + oldS + " --> " + newS);
    }

    /**
     * True while chunkIndex still points inside otaChunks. Callers pair it with nextChunk, then
     * advanceChunk.
     */
    public boolean hasNextChunk() {
        return (chunkIndex < otaChunks.size());
    }

    /**
     * Seven bytes: opcode 0x02, the signature low byte first, the constant 12, then three zero
     * bytes. The signature stays 0 until loadOtaData runs.
     */
    public byte[] buildSignatureRequest() {
        byte[] packet = new byte[7];
        packet[0] = (byte) 0x02;
        packet[1] = (byte) (signature & 0xff);
        packet[2] = (byte) ((signature >>8)&0xff);
        packet[3] = (byte) (12 );
        packet[4] = (byte) 0x00;
        packet[5] = (byte) 0x00;
        packet[6] = (byte) 0x00;
        return packet;
    }

    /**
     * Returns the packet at packetIndex and moves the cursor on, holding this handler's lock. If
     * packets is null or the cursor is past the end, the exception is caught and the one-byte
     * array {1} is returned instead.
     */
    public synchronized byte[] nextPacket() {
        byte[] ret = new byte[1];
        ret[0] = 1;
        try {
            byte[] sendData = packets.get(packetIndex++);
            String str="";
            for (int i=0;i<sendData.length;i++){
                String hex=Integer.toString(sendData[i] & 0xFF, 16);
                str+=" "+padHex(hex);
            }
            Log.i("BLERemoteConnection", "to send: "+str);
            return sendData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Fixed nine-byte command; it reads no state.
     */
    public byte[] buildInitCommand() {
        return new byte[]{(byte) 0x07, (byte) 0x06, (byte) 0x00, (byte) 0x11, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xF4, (byte) 0x01};
    }

    public byte[] buildEndCommand() {
        return new byte[]{(byte) 0x04};
    }

    /**
     * Opcode 0x03 followed by the signature, low byte first. It has the same layout as the status
     * request.
     */
    public byte[] buildCheckRequest() {
        byte[] packet = new byte[3];
        packet[0] = (byte) 0x03;
        packet[1] = (byte) (signature & 0xff);
        packet[2] = (byte) ((signature >>8)&0xff);
        return packet;
    }

    public byte[] buildStatusRequest() {
        byte[] packet = new byte[3];
        packet[0] = (byte) 0x06;
        packet[1] = (byte) (signature & 0xff);
        packet[2] = (byte) ((signature >>8)&0xff);
        return packet;
    }

    /**
     * Returns the chunk at chunkIndex without advancing. Check hasNextChunk first, since get
     * throws past the end, and call advanceChunk afterwards.
     */
    public byte[] nextChunk() {
        byte[] out=otaChunks.get(chunkIndex);
        StringBuilder msg = new StringBuilder();
        for (int i=0;i<out.length;i++) {
            msg.append(" ").append(padHex(Integer.toString(out[i] & 0xFF, 16)));
        }
        Log.d("OTAData",chunkIndex+msg.toString());
        return out;
    }


    /**
     * Keeps the low byte of each argument: (0x1FF, 2) gives {0xFF, 0x02}.
     */
    public static byte[] toTwoBytes(int b0, int b1) { return new byte[]{(byte) (0xFF & b0), (byte) (0xFF & b1)}; }

    /**
     * Percent of chunks passed, rounded down: chunkIndex 5 of 40 chunks gives 12. An empty loaded
     * list gives 0 * 100 / 0 = NaN, which the int cast turns into 0.
     */
    public int getOtaProgress() {
        if(otaChunks != null && chunkIndex!=-1) {
            return (int) Math.floor(chunkIndex * 100f / (float) otaChunks.size());
        }
        return 0;
    }

    /**
     * Decimal text of the version field, e.g. 258 gives "258".
     */
    public String getVersionText() {
        StringBuilder sb = new StringBuilder();
        return sb.append(version).toString();
    }

    /**
     * Percent of key-data packets already handed out by nextPacket: 3 of 8 gives 37.
     */
    public int getTransferProgress() {
        if(packetIndex != 0 && packets != null) {
            return (int) Math.floor((float) packetIndex * 100f / (float) packets.size());
        }
        return 0;
    }

    /**
     * Rebuilds the 12 header bytes from the parsed fields and zero-pads them to 16. It then
     * encrypts that block and prefixes 0x01, giving 17 bytes. If encryption throws, the plain
     * 16-byte header is returned without the prefix, so the two cases differ in length.
     */
    public byte[] buildOtaHeader() {
        byte[] requestHeader = new byte[16];
        requestHeader[0] = (byte) (0xFF & offset); //Offset
        requestHeader[1] = (byte) (0xFF & (offset >>8));
        requestHeader[2] = (byte) (0xFF & signature); //Signature
        requestHeader[3] = (byte) (0xFF & (signature >>8));
        requestHeader[4] = (byte) (0xFF & version); //Version
        requestHeader[5] = (byte) (0xFF & (version >>8));
        requestHeader[6] = (byte) (0xFF & checksum); //Checksum
        requestHeader[7] = (byte) (0xFF & (checksum >>8));
        requestHeader[8] = (byte) (0xFF & length); //Length
        requestHeader[9] = (byte) (0xFF & (length >>8));
        requestHeader[10] = otaFlag; //OTA flag
        requestHeader[11] = reserved; //Reserved
        requestHeader[12] = (byte) 0;
        requestHeader[13] = (byte) 0;
        requestHeader[14] = (byte) 0;
        requestHeader[15] = (byte) 0;
        try {
            requestHeader=aesEncrypt(requestHeader);
            byte[] sending=new byte[17];
            sending[0]=1;
            System.arraycopy(requestHeader,0,sending,1,16);
            return sending;
        }catch (Exception e){
            e.printStackTrace();
        }
        return requestHeader;
    }

    /**
     * Derives the state from the packet cursor, and only changes it when called. When the packet
     * due next is tagged as a head or set-code packet, the state switches to that tag. Index 0 is
     * skipped, so the first head does not change the state before anything has been sent.
     */
    public int updateState()
    {
        // Reached once the last packet has been handed out. From then on every send method refuses
        // new work until reset restores STATE_IDLE.
        if (packets!=null&&packetIndex == packets.size()&&state != STATE_IDLE) {
            state = STATE_FINISH;
            Log.d("mState","STATE_FINISH");
        }
        if (packetIndex!=0 && packets!=null&&packetIndex<packets.size()) {
            // The lookup goes by array identity. Chunks from sendData never enter packetKinds, so
            // they return null and leave the state as it is.
            Integer kind = packetKinds.get(packets.get(packetIndex));
            if (kind != null && kind == STATE_HEAD) {
                state = STATE_HEAD;
                Log.d("mState","STATE_HEAD");
            } else if (kind != null && kind == STATE_SET_CODE) {
                state = STATE_SET_CODE;
                Log.d("mState","STATE_SET_CODE");
            }
        }
        return state;
    }

    /**
     * Queues one head packet, then the IR bytes for key 1 of devId. The head holds opcode 3, the
     * low byte of devId, key 1 low byte first, and the byte count low byte first. For example, 90
     * hex characters give size 45, so bytes 4-5 are 45 and 0, followed by chunks of 20, 20 and 5
     * bytes. Returns false and leaves the queue alone when not idle.
     */
    public boolean sendKeyValue(int devId,String regionByte){
        if (updateState() == STATE_IDLE) {
            setState(STATE_START_TRANSFER);
            packets = new ArrayList<>();
            packetKinds.clear();
            byte[] data = new byte[]{0, 0, 0, 0, 0, 0};
            int size=regionByte.length()/2;
            data[0] = (byte) (Integer.parseInt("3") & 0xff);
            data[1] = (byte) (devId & 0xff);
            data[2] = (byte) (1& 0xff);
            data[3] = (byte) (0 & 0xff);
            data[4] = (byte) (size & 0xff);
            data[5] = (byte) ((size >> 8) & 0xff);
            packets.add(data);
            packetKinds.put(data, STATE_HEAD);
            ArrayList<byte[]> out=hexToChunks(regionByte);
            packets.addAll(out);
            System.out.println("Device ID "+devId+" key= 1 and value= "+regionByte);
            return true;
        }
        return false;
    }

    /**
     * Uses the same head-plus-chunks layout as sendKeyValue, once per entry, in the map's
     * iteration order. Keys must parse as decimal integers, or parseInt throws
     * NumberFormatException.
     */
    public boolean sendKeyValues(int devId, HashMap<String, String> keyValuePair) {
        if (updateState() == STATE_IDLE) {
            setState(STATE_START_TRANSFER);
            packets = new ArrayList<>();
            packetKinds.clear();
            for (Map.Entry<String, String> entry : keyValuePair.entrySet()) {
                byte[] data = new byte[]{0, 0, 0, 0, 0, 0};
                int keyValue = Integer.parseInt(entry.getKey());
                String regionByte = entry.getValue();
                int size=regionByte.length()/2;
                data[0] = (byte) (Integer.parseInt("3") & 0xff);
                data[1] = (byte) (devId & 0xff);
                data[2] = (byte) (keyValue & 0xff);
                data[3] = (byte) ((keyValue >> 8) & 0xff);
                data[4] = (byte) (size & 0xff);
                data[5] = (byte) ((size >> 8) & 0xff);
                packets.add(data);
                packetKinds.put(data, STATE_HEAD);
                ArrayList<byte[]> out=hexToChunks(regionByte);
                packets.addAll(out);
                System.out.println("Device ID "+devId+" key= "+entry.getKey() +" and value= "+entry.getValue());
            }
            return true;
        }
        return false;
    }

    /**
     * For each device, queues a head and its chunks for every record, then a five-byte set-code
     * packet. Returns the device ids in map order, or null when not idle.
     */
    public ArrayList<Integer> sendDeviceKeys(HashMap<String, ArrayList<DeviceRecord>> deviceKeys){
        if (updateState() == STATE_IDLE) {
            setState(STATE_START_TRANSFER);
            ArrayList<Integer> devets=new ArrayList<>();
            packets = new ArrayList<>();
            packetKinds.clear();
            for (Map.Entry<String, ArrayList<DeviceRecord>> entry : deviceKeys.entrySet()) {
                //send keys value
                int devId=Integer.parseInt(entry.getKey());
                ArrayList<DeviceRecord> records=entry.getValue();
                devets.add(devId);
                for (DeviceRecord record: records){
                    int keyValue = Integer.parseInt(record.getKeyId());
                    String irData = record.getIrData();
                    int size=irData.length()/2;
                    byte[] data = new byte[]{(byte) (Integer.parseInt("3") & 0xff), (byte) (devId & 0xff), (byte) (keyValue & 0xff), (byte) ((keyValue >> 8) & 0xff), (byte) (size & 0xff), (byte) ((size >> 8) & 0xff)};
                    packets.add(data);
                    packetKinds.put(data, STATE_HEAD);
                    ArrayList<byte[]> out=hexToChunks(irData);
                    packets.addAll(out);
                    System.out.println("Device ID "+devId+" key= "+keyValue +" and value= "+record.getIrData());
                }
                //send code at last
                String codeDev=records.get(0).getCodeNum();
                Objects.requireNonNull(codeDev);
                int codeNum= Integer.parseInt(codeDev);
                System.out.println("CodeNum int "+codeNum);
                // Unlike the heads, the code is written high byte first, as three bytes after the
                // device byte and a zero. For example, 70000 = 0x011170 gives 0x01, 0x11, 0x70.
                // Bits above 24 are dropped.
                byte[] dataCode = new byte[]{(byte) (devId & 0xff), 0, (byte) ((codeNum >> 16) & 0xff), (byte) ((codeNum >> 8) & 0xff), (byte) (codeNum & 0xff)};
                packets.add(dataCode);
                packetKinds.put(dataCode, STATE_SET_CODE);
            }
            return devets;
        }
        return null;
    }

    /**
     * Needs at least 12 bytes. Each field is a 16-bit pair, low byte first, so bytes 0x34, 0x12
     * give offset 0x1234. The chunk cursor goes back to 0 and any earlier chunks are replaced.
     */
    public void loadOtaData(byte[] otaData) {
        chunkIndex=0;
        otaChunks = new ArrayList<>();
        offset=((otaData[1]&0xFF)<<8) | (otaData[0]&0xFF);
        signature=((otaData[3]&0xFF)<<8) | (otaData[2]&0xFF);
        version=((otaData[5]&0xFF)<<8) | (otaData[4]&0xFF);
        checksum=((otaData[7]&0xFF)<<8) | (otaData[6]&0xFF);
        length=((otaData[9]&0xFF)<<8) | (otaData[8]&0xFF);
        otaFlag=otaData[10];
        reserved=otaData[11];
        Log.d("ota data","offset:"+offset);
        Log.d("ota data","signature:"+signature);
        Log.d("ota data","version:"+version);
        Log.d("ota data","checksum:"+checksum);
        Log.d("ota data","length:"+length);
        Log.d("ota data","ota_flag:"+otaFlag);
        Log.d("ota data","reserved_8:"+reserved);
        // Strip the 12-byte header
        byte[] payload = new byte[otaData.length - 12];
        System.arraycopy(otaData, 12, payload, 0, otaData.length - 12);
        otaData = payload;

        otaChunks = new ArrayList<>();
        // A 50-byte payload gives chunks of 20, 20 and 10, and the 10-byte tail stays plain. A
        // tail of 16 to 19 bytes still gets its first 16 encrypted. If encryption throws, that
        // chunk is kept unencrypted.
        for (int i = 0; i < Math.ceil(otaData.length / 20.0); i++) {
            int packetSize=((otaData.length - (i * 20)) <20)?otaData.length - (i * 20):20;
            byte[] cod = new byte[packetSize];
            System.arraycopy(otaData, (i * 20), cod, 0, cod.length);
            // Only the first 16 bytes of a full-size chunk are encrypted
            if (cod.length>=16){
                try{
                    byte[] encrypted=aesEncrypt(cod);
                    System.arraycopy(encrypted,0,cod,0,16);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            otaChunks.add(cod);
        }
    }

    /**
     * Splits raw bytes into 20-byte packets with no heads, so updateState can only move on to
     * STATE_FINISH; 45 bytes give 20, 20 and 5. Unlike the other send methods, it does not report
     * whether the handler was idle.
     */
    public void sendData(byte[] data) {
        if (updateState() == STATE_IDLE) {
            setState(STATE_START_TRANSFER);
            packets = new ArrayList<>();
            // Empty input leaves the state at STATE_START_TRANSFER with an empty queue. The next
            // updateState then sees packetIndex 0 equal to size 0 and moves to STATE_FINISH.
            if(data.length == 0) {
                return;
            }
            // Break up data into chunks
            for (int i = 0; i < Math.ceil(data.length / 20.0); i++) {
                byte[] toSend = new byte[data.length - (i * 20) <= 20 ? data.length - (i * 20) : 20];
                System.arraycopy(data, (i * 20), toSend, 0, toSend.length);
                packets.add(toSend);
            }
            Log.d("data",""+data.length);
        }
    }

    /**
     * Moves only the firmware cursor; key-data progress lives in packetIndex.
     */
    public void advanceChunk() {
        chunkIndex++;
    }

    /**
     * Rewinds the packet cursor and returns to idle, so a new batch can be queued. The old packet
     * list and firmware chunks stay until the next send or load replaces them.
     */
    public void reset() {
        packetIndex = 0;
        setState(STATE_IDLE);
    }

    /**
     * Readable names for log lines. Any value without a constant, such as 3, gives "INVALID
     * STATE!".
     */
    public String stateName(int state) {
        switch (state) {
            case STATE_IDLE:
                return "STATE IDLE";
            case STATE_START_TRANSFER:
                return "STATE START TRANSFER";
            case STATE_TRANSFERRING:
                return "STATE TRANSFERRING";
            case STATE_FINISH:
                return "STATE FINISH";
            case STATE_HEAD:
                return "STATE HEAD";
            case STATE_SET_CODE:
                return "STATE SET CODE";
            default:
                return "INVALID STATE!";
        }
    }
}
