/*
 * Drives a card and magnetic-stripe reader over a Bluetooth serial link. connect builds a
 * BluetoothDeviceConnection whose ConnectionListener forwards connection events and each received
 * Frame to handleResponse, which dispatches on the frame's cla and ins bytes to PrinterCallback
 * methods. Outgoing requests are byte arrays written through that same transport, so connect must
 * run before any send method. A chip-card file exchange is a state machine kept in state: each
 * ins-46 response is judged by its status word and the current state, and may send the next
 * request and advance state. Frames are checked with a table-driven CRC, and stripe frames are
 * turned into text in output.
 */
package app.card;

import android.bluetooth.BluetoothDevice;

import app.comm.Frame;
import app.comm.ResponseListener;
import app.comm.bluetooth.BluetoothDeviceConnection;
import app.comm.bluetooth.SppConnectionBase;

public class CardReader
{
    /**
     * Null until connect runs; every send method and disconnect dereference it, so calling them
     * earlier throws NullPointerException.
     */
    private SppConnectionBase transport;
    /**
     * Set by connect; handleResponse and the listener call it directly, so it must be non-null
     * before any frame or connection event arrives.
     */
    private PrinterCallback callback;
    /**
     * Last value from toSignalLevel, always 1 to 5 once a signal frame has arrived; stored before
     * onSignalLevel is called.
     */
    int level;
    /**
     * Only in the default branch for cla 0: a frame whose ins equals this byte is CRC-checked and
     * delivered through onResponseData, and others there are dropped.
     */
    private byte expectedCode;
    /**
     * 0 while connecting or after a disconnect, 3 once the listener's onConnected has run; written
     * from listener callbacks.
     */
    public int connectionState;

    /**
     * Current step of the card file exchange; an ins-46 frame arriving in Card_Idle hits the
     * default branch and is ignored.
     */
    private CardState state = CardState.Card_Idle;

    /**
     * Bytes sendWriteData sends once Select_EF succeeds in write mode.
     */
    private byte[] pendingData;
    /**
     * With readMode, picks which path a failed or successful select takes; when both are false,
     * select results change nothing and report nothing.
     */
    private boolean writeMode = false;
    private boolean readMode = false;
    /**
     * Goes into byte 2 of the select, write and read requests and is passed to sendCreateMf.
     */
    private int fileId = 1;
    /**
     * Sent as the last byte of the read request and passed as the length argument of sendCreateEf.
     */
    private int offset = 0;
    /**
     * Sent as the last byte of the select-EF request and passed as the modulus argument of
     * sendCreateEf.
     */
    private byte pendingLength;

    /**
     * Fills the two 256-entry tables that crc reads; this must finish before any frame is checked,
     * which holds because a frame can only arrive after connect on a built instance.
     */
    public CardReader()
    {
        // Indexed by the XOR of a data byte and the running low byte; each entry becomes the next
        // high byte in crc.
        crcHighTable = new int[256];
        crcHighTable[0] = 0;
        crcHighTable[1] = 33;
        crcHighTable[2] = 66;
        crcHighTable[3] = 99;
        crcHighTable[4] = 132;
        crcHighTable[5] = 165;
        crcHighTable[6] = 198;
        crcHighTable[7] = 231;
        crcHighTable[8] = 8;
        crcHighTable[9] = 41;
        crcHighTable[10] = 74;
        crcHighTable[11] = 107;
        crcHighTable[12] = 140;
        crcHighTable[13] = 173;
        crcHighTable[14] = 206;
        crcHighTable[15] = 239;
        crcHighTable[16] = 49;
        crcHighTable[17] = 16;
        crcHighTable[18] = 115;
        crcHighTable[19] = 82;
        crcHighTable[20] = 181;
        crcHighTable[21] = 148;
        crcHighTable[22] = 247;
        crcHighTable[23] = 214;
        crcHighTable[24] = 57;
        crcHighTable[25] = 24;
        crcHighTable[26] = 123;
        crcHighTable[27] = 90;
        crcHighTable[28] = 189;
        crcHighTable[29] = 156;
        crcHighTable[30] = 255;
        crcHighTable[31] = 222;
        crcHighTable[32] = 98;
        crcHighTable[33] = 67;
        crcHighTable[34] = 32;
        crcHighTable[35] = 1;
        crcHighTable[36] = 230;
        crcHighTable[37] = 199;
        crcHighTable[38] = 164;
        crcHighTable[39] = 133;
        crcHighTable[40] = 106;
        crcHighTable[41] = 75;
        crcHighTable[42] = 40;
        crcHighTable[43] = 9;
        crcHighTable[44] = 238;
        crcHighTable[45] = 207;
        crcHighTable[46] = 172;
        crcHighTable[47] = 141;
        crcHighTable[48] = 83;
        crcHighTable[49] = 114;
        crcHighTable[50] = 17;
        crcHighTable[51] = 48;
        crcHighTable[52] = 215;
        crcHighTable[53] = 246;
        crcHighTable[54] = 149;
        crcHighTable[55] = 180;
        crcHighTable[56] = 91;
        crcHighTable[57] = 122;
        crcHighTable[58] = 25;
        crcHighTable[59] = 56;
        crcHighTable[60] = 223;
        crcHighTable[61] = 254;
        crcHighTable[62] = 157;
        crcHighTable[63] = 188;
        crcHighTable[64] = 196;
        crcHighTable[65] = 229;
        crcHighTable[66] = 134;
        crcHighTable[67] = 167;
        crcHighTable[68] = 64;
        crcHighTable[69] = 97;
        crcHighTable[70] = 2;
        crcHighTable[71] = 35;
        crcHighTable[72] = 204;
        crcHighTable[73] = 237;
        crcHighTable[74] = 142;
        crcHighTable[75] = 175;
        crcHighTable[76] = 72;
        crcHighTable[77] = 105;
        crcHighTable[78] = 10;
        crcHighTable[79] = 43;
        crcHighTable[80] = 245;
        crcHighTable[81] = 212;
        crcHighTable[82] = 183;
        crcHighTable[83] = 150;
        crcHighTable[84] = 113;
        crcHighTable[85] = 80;
        crcHighTable[86] = 51;
        crcHighTable[87] = 18;
        crcHighTable[88] = 253;
        crcHighTable[89] = 220;
        crcHighTable[90] = 191;
        crcHighTable[91] = 158;
        crcHighTable[92] = 121;
        crcHighTable[93] = 88;
        crcHighTable[94] = 59;
        crcHighTable[95] = 26;
        crcHighTable[96] = 166;
        crcHighTable[97] = 135;
        crcHighTable[98] = 228;
        crcHighTable[99] = 197;
        crcHighTable[100] = 34;
        crcHighTable[101] = 3;
        crcHighTable[102] = 96;
        crcHighTable[103] = 65;
        crcHighTable[104] = 174;
        crcHighTable[105] = 143;
        crcHighTable[106] = 236;
        crcHighTable[107] = 205;
        crcHighTable[108] = 42;
        crcHighTable[109] = 11;
        crcHighTable[110] = 104;
        crcHighTable[111] = 73;
        crcHighTable[112] = 151;
        crcHighTable[113] = 182;
        crcHighTable[114] = 213;
        crcHighTable[115] = 244;
        crcHighTable[116] = 19;
        crcHighTable[117] = 50;
        crcHighTable[118] = 81;
        crcHighTable[119] = 112;
        crcHighTable[120] = 159;
        crcHighTable[121] = 190;
        crcHighTable[122] = 221;
        crcHighTable[123] = 252;
        crcHighTable[124] = 27;
        crcHighTable[125] = 58;
        crcHighTable[126] = 89;
        crcHighTable[127] = 120;
        crcHighTable[128] = 136;
        crcHighTable[129] = 169;
        crcHighTable[130] = 202;
        crcHighTable[131] = 235;
        crcHighTable[132] = 12;
        crcHighTable[133] = 45;
        crcHighTable[134] = 78;
        crcHighTable[135] = 111;
        crcHighTable[136] = 128;
        crcHighTable[137] = 161;
        crcHighTable[138] = 194;
        crcHighTable[139] = 227;
        crcHighTable[140] = 4;
        crcHighTable[141] = 37;
        crcHighTable[142] = 70;
        crcHighTable[143] = 103;
        crcHighTable[144] = 185;
        crcHighTable[145] = 152;
        crcHighTable[146] = 251;
        crcHighTable[147] = 218;
        crcHighTable[148] = 61;
        crcHighTable[149] = 28;
        crcHighTable[150] = 127;
        crcHighTable[151] = 94;
        crcHighTable[152] = 177;
        crcHighTable[153] = 144;
        crcHighTable[154] = 243;
        crcHighTable[155] = 210;
        crcHighTable[156] = 53;
        crcHighTable[157] = 20;
        crcHighTable[158] = 119;
        crcHighTable[159] = 86;
        crcHighTable[160] = 234;
        crcHighTable[161] = 203;
        crcHighTable[162] = 168;
        crcHighTable[163] = 137;
        crcHighTable[164] = 110;
        crcHighTable[165] = 79;
        crcHighTable[166] = 44;
        crcHighTable[167] = 13;
        crcHighTable[168] = 226;
        crcHighTable[169] = 195;
        crcHighTable[170] = 160;
        crcHighTable[171] = 129;
        crcHighTable[172] = 102;
        crcHighTable[173] = 71;
        crcHighTable[174] = 36;
        crcHighTable[175] = 5;
        crcHighTable[176] = 219;
        crcHighTable[177] = 250;
        crcHighTable[178] = 153;
        crcHighTable[179] = 184;
        crcHighTable[180] = 95;
        crcHighTable[181] = 126;
        crcHighTable[182] = 29;
        crcHighTable[183] = 60;
        crcHighTable[184] = 211;
        crcHighTable[185] = 242;
        crcHighTable[186] = 145;
        crcHighTable[187] = 176;
        crcHighTable[188] = 87;
        crcHighTable[189] = 118;
        crcHighTable[190] = 21;
        crcHighTable[191] = 52;
        crcHighTable[192] = 76;
        crcHighTable[193] = 109;
        crcHighTable[194] = 14;
        crcHighTable[195] = 47;
        crcHighTable[196] = 200;
        crcHighTable[197] = 233;
        crcHighTable[198] = 138;
        crcHighTable[199] = 171;
        crcHighTable[200] = 68;
        crcHighTable[201] = 101;
        crcHighTable[202] = 6;
        crcHighTable[203] = 39;
        crcHighTable[204] = 192;
        crcHighTable[205] = 225;
        crcHighTable[206] = 130;
        crcHighTable[207] = 163;
        crcHighTable[208] = 125;
        crcHighTable[209] = 92;
        crcHighTable[210] = 63;
        crcHighTable[211] = 30;
        crcHighTable[212] = 249;
        crcHighTable[213] = 216;
        crcHighTable[214] = 187;
        crcHighTable[215] = 154;
        crcHighTable[216] = 117;
        crcHighTable[217] = 84;
        crcHighTable[218] = 55;
        crcHighTable[219] = 22;
        crcHighTable[220] = 241;
        crcHighTable[221] = 208;
        crcHighTable[222] = 179;
        crcHighTable[223] = 146;
        crcHighTable[224] = 46;
        crcHighTable[225] = 15;
        crcHighTable[226] = 108;
        crcHighTable[227] = 77;
        crcHighTable[228] = 170;
        crcHighTable[229] = 139;
        crcHighTable[230] = 232;
        crcHighTable[231] = 201;
        crcHighTable[232] = 38;
        crcHighTable[233] = 7;
        crcHighTable[234] = 100;
        crcHighTable[235] = 69;
        crcHighTable[236] = 162;
        crcHighTable[237] = 131;
        crcHighTable[238] = 224;
        crcHighTable[239] = 193;
        crcHighTable[240] = 31;
        crcHighTable[241] = 62;
        crcHighTable[242] = 93;
        crcHighTable[243] = 124;
        crcHighTable[244] = 155;
        crcHighTable[245] = 186;
        crcHighTable[246] = 217;
        crcHighTable[247] = 248;
        crcHighTable[248] = 23;
        crcHighTable[249] = 54;
        crcHighTable[250] = 85;
        crcHighTable[251] = 116;
        crcHighTable[252] = 147;
        crcHighTable[253] = 178;
        crcHighTable[254] = 209;
        crcHighTable[255] = 240;

        // Indexed the same way; each entry is XORed with the old high byte to form the next low
        // byte in crc.
        crcLowTable = new int[256];
        crcLowTable[0] = 0;
        crcLowTable[1] = 16;
        crcLowTable[2] = 32;
        crcLowTable[3] = 48;
        crcLowTable[4] = 64;
        crcLowTable[5] = 80;
        crcLowTable[6] = 96;
        crcLowTable[7] = 112;
        crcLowTable[8] = 129;
        crcLowTable[9] = 145;
        crcLowTable[10] = 161;
        crcLowTable[11] = 177;
        crcLowTable[12] = 193;
        crcLowTable[13] = 209;
        crcLowTable[14] = 225;
        crcLowTable[15] = 241;
        crcLowTable[16] = 18;
        crcLowTable[17] = 2;
        crcLowTable[18] = 50;
        crcLowTable[19] = 34;
        crcLowTable[20] = 82;
        crcLowTable[21] = 66;
        crcLowTable[22] = 114;
        crcLowTable[23] = 98;
        crcLowTable[24] = 147;
        crcLowTable[25] = 131;
        crcLowTable[26] = 179;
        crcLowTable[27] = 163;
        crcLowTable[28] = 211;
        crcLowTable[29] = 195;
        crcLowTable[30] = 243;
        crcLowTable[31] = 227;
        crcLowTable[32] = 36;
        crcLowTable[33] = 52;
        crcLowTable[34] = 4;
        crcLowTable[35] = 20;
        crcLowTable[36] = 100;
        crcLowTable[37] = 116;
        crcLowTable[38] = 68;
        crcLowTable[39] = 84;
        crcLowTable[40] = 165;
        crcLowTable[41] = 181;
        crcLowTable[42] = 133;
        crcLowTable[43] = 149;
        crcLowTable[44] = 229;
        crcLowTable[45] = 245;
        crcLowTable[46] = 197;
        crcLowTable[47] = 213;
        crcLowTable[48] = 54;
        crcLowTable[49] = 38;
        crcLowTable[50] = 22;
        crcLowTable[51] = 6;
        crcLowTable[52] = 118;
        crcLowTable[53] = 102;
        crcLowTable[54] = 86;
        crcLowTable[55] = 70;
        crcLowTable[56] = 183;
        crcLowTable[57] = 167;
        crcLowTable[58] = 151;
        crcLowTable[59] = 135;
        crcLowTable[60] = 247;
        crcLowTable[61] = 231;
        crcLowTable[62] = 215;
        crcLowTable[63] = 199;
        crcLowTable[64] = 72;
        crcLowTable[65] = 88;
        crcLowTable[66] = 104;
        crcLowTable[67] = 120;
        crcLowTable[68] = 8;
        crcLowTable[69] = 24;
        crcLowTable[70] = 40;
        crcLowTable[71] = 56;
        crcLowTable[72] = 201;
        crcLowTable[73] = 217;
        crcLowTable[74] = 233;
        crcLowTable[75] = 249;
        crcLowTable[76] = 137;
        crcLowTable[77] = 153;
        crcLowTable[78] = 169;
        crcLowTable[79] = 185;
        crcLowTable[80] = 90;
        crcLowTable[81] = 74;
        crcLowTable[82] = 122;
        crcLowTable[83] = 106;
        crcLowTable[84] = 26;
        crcLowTable[85] = 10;
        crcLowTable[86] = 58;
        crcLowTable[87] = 42;
        crcLowTable[88] = 219;
        crcLowTable[89] = 203;
        crcLowTable[90] = 251;
        crcLowTable[91] = 235;
        crcLowTable[92] = 155;
        crcLowTable[93] = 139;
        crcLowTable[94] = 187;
        crcLowTable[95] = 171;
        crcLowTable[96] = 108;
        crcLowTable[97] = 124;
        crcLowTable[98] = 76;
        crcLowTable[99] = 92;
        crcLowTable[100] = 44;
        crcLowTable[101] = 60;
        crcLowTable[102] = 12;
        crcLowTable[103] = 28;
        crcLowTable[104] = 237;
        crcLowTable[105] = 253;
        crcLowTable[106] = 205;
        crcLowTable[107] = 221;
        crcLowTable[108] = 173;
        crcLowTable[109] = 189;
        crcLowTable[110] = 141;
        crcLowTable[111] = 157;
        crcLowTable[112] = 126;
        crcLowTable[113] = 110;
        crcLowTable[114] = 94;
        crcLowTable[115] = 78;
        crcLowTable[116] = 62;
        crcLowTable[117] = 46;
        crcLowTable[118] = 30;
        crcLowTable[119] = 14;
        crcLowTable[120] = 255;
        crcLowTable[121] = 239;
        crcLowTable[122] = 223;
        crcLowTable[123] = 207;
        crcLowTable[124] = 191;
        crcLowTable[125] = 175;
        crcLowTable[126] = 159;
        crcLowTable[127] = 143;
        crcLowTable[128] = 145;
        crcLowTable[129] = 129;
        crcLowTable[130] = 177;
        crcLowTable[131] = 161;
        crcLowTable[132] = 209;
        crcLowTable[133] = 193;
        crcLowTable[134] = 241;
        crcLowTable[135] = 225;
        crcLowTable[136] = 16;
        crcLowTable[137] = 0;
        crcLowTable[138] = 48;
        crcLowTable[139] = 32;
        crcLowTable[140] = 80;
        crcLowTable[141] = 64;
        crcLowTable[142] = 112;
        crcLowTable[143] = 96;
        crcLowTable[144] = 131;
        crcLowTable[145] = 147;
        crcLowTable[146] = 163;
        crcLowTable[147] = 179;
        crcLowTable[148] = 195;
        crcLowTable[149] = 211;
        crcLowTable[150] = 227;
        crcLowTable[151] = 243;
        crcLowTable[152] = 2;
        crcLowTable[153] = 18;
        crcLowTable[154] = 34;
        crcLowTable[155] = 50;
        crcLowTable[156] = 66;
        crcLowTable[157] = 82;
        crcLowTable[158] = 98;
        crcLowTable[159] = 114;
        crcLowTable[160] = 181;
        crcLowTable[161] = 165;
        crcLowTable[162] = 149;
        crcLowTable[163] = 133;
        crcLowTable[164] = 245;
        crcLowTable[165] = 229;
        crcLowTable[166] = 213;
        crcLowTable[167] = 197;
        crcLowTable[168] = 52;
        crcLowTable[169] = 36;
        crcLowTable[170] = 20;
        crcLowTable[171] = 4;
        crcLowTable[172] = 116;
        crcLowTable[173] = 100;
        crcLowTable[174] = 84;
        crcLowTable[175] = 68;
        crcLowTable[176] = 167;
        crcLowTable[177] = 183;
        crcLowTable[178] = 135;
        crcLowTable[179] = 151;
        crcLowTable[180] = 231;
        crcLowTable[181] = 247;
        crcLowTable[182] = 199;
        crcLowTable[183] = 215;
        crcLowTable[184] = 38;
        crcLowTable[185] = 54;
        crcLowTable[186] = 6;
        crcLowTable[187] = 22;
        crcLowTable[188] = 102;
        crcLowTable[189] = 118;
        crcLowTable[190] = 70;
        crcLowTable[191] = 86;
        crcLowTable[192] = 217;
        crcLowTable[193] = 201;
        crcLowTable[194] = 249;
        crcLowTable[195] = 233;
        crcLowTable[196] = 153;
        crcLowTable[197] = 137;
        crcLowTable[198] = 185;
        crcLowTable[199] = 169;
        crcLowTable[200] = 88;
        crcLowTable[201] = 72;
        crcLowTable[202] = 120;
        crcLowTable[203] = 104;
        crcLowTable[204] = 24;
        crcLowTable[205] = 8;
        crcLowTable[206] = 56;
        crcLowTable[207] = 40;
        crcLowTable[208] = 203;
        crcLowTable[209] = 219;
        crcLowTable[210] = 235;
        crcLowTable[211] = 251;
        crcLowTable[212] = 139;
        crcLowTable[213] = 155;
        crcLowTable[214] = 171;
        crcLowTable[215] = 187;
        crcLowTable[216] = 74;
        crcLowTable[217] = 90;
        crcLowTable[218] = 106;
        crcLowTable[219] = 122;
        crcLowTable[220] = 10;
        crcLowTable[221] = 26;
        crcLowTable[222] = 42;
        crcLowTable[223] = 58;
        crcLowTable[224] = 253;
        crcLowTable[225] = 237;
        crcLowTable[226] = 221;
        crcLowTable[227] = 205;
        crcLowTable[228] = 189;
        crcLowTable[229] = 173;
        crcLowTable[230] = 157;
        crcLowTable[231] = 141;
        crcLowTable[232] = 124;
        crcLowTable[233] = 108;
        crcLowTable[234] = 92;
        crcLowTable[235] = 76;
        crcLowTable[236] = 60;
        crcLowTable[237] = 44;
        crcLowTable[238] = 28;
        crcLowTable[239] = 12;
        crcLowTable[240] = 239;
        crcLowTable[241] = 255;
        crcLowTable[242] = 207;
        crcLowTable[243] = 223;
        crcLowTable[244] = 175;
        crcLowTable[245] = 191;
        crcLowTable[246] = 143;
        crcLowTable[247] = 159;
        crcLowTable[248] = 110;
        crcLowTable[249] = 126;
        crcLowTable[250] = 78;
        crcLowTable[251] = 94;
        crcLowTable[252] = 46;
        crcLowTable[253] = 62;
        crcLowTable[254] = 14;
        crcLowTable[255] = 30;
        // Starts empty; the stripe branch of handleResponse clears it again before each parse.
        output = "";
    }

    /**
     * Stores the callback, marks the link as not connected and starts a new transport;
     * connectionState becomes 3 only when onConnected fires. A second call replaces transport and
     * callback without stopping the transport made earlier.
     */
    public void connect(BluetoothDevice bluetoothDevice, PrinterCallback callback) {
        this.callback = callback;
        connectionState = 0;
        transport = new BluetoothDeviceConnection(new ConnectionListener(), true, bluetoothDevice);
        transport.start();
    }

    /**
     * Bridges transport events to this reader: connection changes update connectionState and
     * notify callback, and frames go to handleResponse.
     */
    private class ConnectionListener implements ResponseListener {
        private ConnectionListener() {
        }

        @Override
        public void onDisconnected() {
            connectionState = 0;
            callback.onDisconnected();
        }

        @Override
        public void onConnected() {
            connectionState = 3;
            callback.onConnected();
        }

        @Override
        public void onFrame(Frame frame) {
            // cla becomes responseType and ins becomes status in handleResponse.
            handleResponse(frame.cla, frame.ins, frame.data);
        }

        /**
         * Errors produce no callback and leave connectionState as it was.
         */
        @Override
        public void onError(int error) {
        }
    }
    /**
     * Passes the bytes unchanged, with 0 as the second send argument, the same value the card
     * requests use.
     */
    public void sendBytes(byte[] image) {
        transport.send(image, 0);
    }

    /**
     * Two fixed bytes sent with 3 as the second send argument; any reply arrives through
     * handleResponse like every other frame.
     */
    public void requestVersion() {
        byte[] code = new byte[]{27, 118};
        transport.send(code, 3);
    }

    /**
     * Only stops the transport; connectionState and the callback change when the listener's
     * onDisconnected runs.
     */
    public void disconnect() {
        transport.stop();
    }

    /**
     * A single fixed byte sent with 4 as the second send argument.
     */
    public void sendCancel() {
        byte[] buffer = new byte[]{13};
        transport.send(buffer, 4);
    }

    /**
     * Switches on responseType masked to 0-255, so signed bytes such as -1 match case 255; for
     * responseType 0 a second switch on status picks the handler. Every branch ends in return, so
     * no case falls into the next, and unknown codes are dropped without a callback. Branches that
     * index data[0] or data[1] rely on the frame carrying that many bytes.
     */
    private void handleResponse(byte responseType, byte status, byte[] data) {
        switch (responseType & 255) {
            case 0:
                switch (status & 255) {
                    case 1:
                        // Compared as a signed byte; values 0 to 8 map to callbacks, 6 and 8 with
                        // fixed messages, and any other value is ignored.
                        switch (data[0]) {
                            case (byte)0:
                                callback.onFingerStatus0();
                                return;
                            case (byte)1:
                                callback.onFingerStatus1();
                                return;
                            case (byte)2:
                                callback.onFingerStatus2();
                                return;
                            case (byte)3:
                                callback.onFingerStatus3();
                                return;
                            case (byte)4:
                                callback.onFingerStatus4();
                                return;
                            case (byte)5:
                                callback.onFingerStatus5();
                                return;
                            case (byte)6:
                                callback.onLatentFingerprint("Possible latent fingerprint. The fingerprint detected on the sensor is at the same place as a previous fingerprint acquisition.");
                                return;
                            case (byte)7:
                                callback.onFingerStatus7();
                                return;
                            case (byte)8:
                                callback.onFingerAcquired("Finger acquisition competed with success.Acquiring Data...");
                                return;
                            default:
                                return;
                        }
                    case 4:
                        // The first data byte is passed as is, so values above 127 arrive
                        // negative.
                        callback.onCommand4Result(data[0]);
                        return;
                    case 8:
                        callback.onCommand8Data(data);
                        return;
                    case 21:
                        // The whole frame is checked, its last two bytes being the CRC of the
                        // rest.
                        if (ChecksumValid(data, data.length)) {
                            int i;
                            // Length is little-endian: data[0] = 4 and data[1] = 1 give 4 + 256 =
                            // 260.
                            int image_len = ((data[1] & 255) << 8) + (data[0] & 255);
                            // Keeps the copy from index 2 inside data; with 10 bytes of data,
                            // image_len may be at most 8.
                            if (image_len > data.length - 2) {
                                callback.onChecksumError();
                                return;
                            }
                            byte[] Image = new byte[image_len];
                            for (i = 0; i < image_len; i++) {
                                Image[i] = data[i + 2];
                            }
                            callback.onDataReceived(Image);
                            return;
                        }
                        callback.onChecksumError();
                        return;
                    case 24:
                        if (ChecksumValid(data, data.length)) {
                            // Cleared so the callback receives only the text parsed from this
                            // frame.
                            output = "";
                            ParseMagneticTrack(data);
                            callback.onMagneticCardData(output);
                            return;
                        }
                        callback.onChecksumError();
                        return;
                    case 46:
                        // status_word takes data[0] and data[1], high byte first. The branches
                        // below treat 36864 as success. Which branch runs depends on state, which
                        // is Card_Idle until a card request is sent.
                        int status_word = ((data[0] & 255) << 8) | (data[1] & 255);
                        int i;
                        byte[] read_data;
                        switch (state) {
                            case Card_Read:
                                // Both bytes are masked, so status_word lies in 0-65535 and this
                                // test is true only when both are zero.
                                if (status_word <= 0) {
                                    state = CardState.Card_Idle;
                                    callback.onCardReadFailed();
                                    return;
                                }
                                // In read state data[0] is also the count of bytes that follow;
                                // data[0] = 3 needs at least 4 bytes and copies data[1] to
                                // data[3].
                                if ((data[0] & 255) > data.length - 1) {
                                    state = CardState.Card_Idle;
                                    callback.onCardReadFailed();
                                    return;
                                }
                                read_data = new byte[(data[0] & 255)];
                                for (i = 1; i <= read_data.length; i++) {
                                    read_data[i - 1] = data[i];
                                }
                                // State returns to idle before the callback runs.
                                state = CardState.Card_Idle;
                                callback.onDataReceived(read_data);
                                return;
                            case Card_Write:
                                // Any write result ends the exchange, success or not.
                                state = CardState.Card_Idle;
                                if (status_word == 36864) {
                                    callback.onCardWriteSuccess();
                                    return;
                                } else {
                                    callback.onCardWriteFailed();
                                    return;
                                }
                            case Card_CPU_APDU:
                                // The whole frame is forwarded and state is not changed, so later
                                // ins-46 frames keep going to onApduResponse.
                                callback.onApduResponse(data);
                                return;
                            case Create_MF:
                                // Once the MF is created the reader selects it again, which leads
                                // on to the EF steps.
                                if (status_word == 36864) {
                                    state = CardState.Select_MF;
                                    sendSelectMf(fileId);
                                    return;
                                }
                                state = CardState.Card_Idle;
                                callback.onCardError();
                                return;
                            case Select_MF:
                                // Success moves to selecting the EF. On failure, write mode
                                // creates the MF and then comes back here through Create_MF, read
                                // mode reports onCardError, and with neither mode state stays
                                // Select_MF.
                                if (status_word == 36864) {
                                    state = CardState.Select_EF;
                                    sendSelectEf(fileId, pendingLength);
                                    return;
                                } else if (writeMode) {
                                    state = CardState.Create_MF;
                                    sendCreateMf(fileId);
                                    return;
                                } else if (!readMode) {
                                    return;
                                } else {
                                    state = CardState.Card_Idle;
                                    callback.onCardError();
                                    return;
                                }
                            case Create_EF:
                                // A created EF is selected again; in write mode that success then
                                // leads to the write.
                                if (status_word == 36864) {
                                    state = CardState.Select_EF;
                                    sendSelectEf(fileId, pendingLength);
                                    return;
                                }
                                state = CardState.Card_Idle;
                                callback.onCardError();
                                return;
                            case Select_EF:
                                // A missing EF is created only in write mode, and in read mode the
                                // read fails; on success the mode decides between writing
                                // pendingData and reading.
                                if (status_word != 36864) {
                                    if (writeMode) {
                                        state = CardState.Create_EF;
                                        sendCreateEf(fileId, offset, pendingLength);
                                        return;
                                    }
                                    if (readMode) {
                                        state = CardState.Card_Idle;
                                        callback.onCardReadFailed();
                                        return;
                                    }
                                    return;
                                } else if (writeMode) {
                                    state = CardState.Card_Write;
                                    // sendWriteData also sets Card_Write itself after sending.
                                    sendWriteData(fileId, pendingData);
                                    return;
                                } else if (readMode) {
                                    state = CardState.Card_Read;
                                    sendReadCard();
                                    return;
                                } else {
                                    return;
                                }
                            default:
                                return;
                        }
                    case 64:
                        // The raw byte is masked to 0-255 before scaling.
                        level = toSignalLevel(data[0] & 255);

                        callback.onSignalLevel(level);
                        return;
                    case 76:
                        switch (data[0]) {
                            // Code 1 also passes data[1], so such frames need two data bytes.
                            case (byte)1:
                                callback.onCode1((int) data[1] & 255);
                                return;
                            case (byte)2:
                                callback.onCode2();
                                return;
                            case (byte)34:
                                callback.onCode34();
                                return;
                            case (byte)35:
                                callback.onCode35();
                                return;
                            default:
                                return;
                        }
                    case 77:
                        // Payload is forwarded unchanged, as for cla 16 and 77 further down.
                        callback.onRawData(data);
                        return;
                    case 78:
                        callback.onCommand78Data(data);
                        return;
                    default:
                        // Compared as bytes; the frame needs at least two bytes, whose last two
                        // are its CRC.
                        if (status == expectedCode) {
                            byte[] checksum = crc(data, data.length - 2);
                            // Both comparisons are turned into 0 or 1 and ANDed, so the check
                            // passes only when both CRC bytes match.
                            if (((checksum[0] == data[data.length - 2] ? 1 : 0) & (checksum[1] == data[data.length - 1] ? 1 : 0)) != 0) {
                                // Strips the CRC: 6 bytes of data are checked over the first 4,
                                // compared with data[4] and data[5], and the 4 bytes are
                                // delivered.
                                byte[] res = new byte[(data.length - 2)];
                                System.arraycopy(data, 0, res, 0, data.length - 2);
                                callback.onResponseData(res);
                                return;
                            }
                            callback.onChecksumError();
                            return;
                        }
                        return;
                }
            // Non-zero cla values map one-to-one to callbacks and mostly ignore data. Codes 22,
            // 25, 75 and 241 share callbacks with the card exchange but leave state as it is.
            case 1:
                callback.onCode1(0);
                return;
            case 2:
                callback.onCode2();
                return;
            case 16:
                callback.onRawData(data);
                return;
            case 22:
                callback.onCardReadFailed();
                return;
            case 23:
                callback.onCode23();
                return;
            case 24:
                callback.onCode24();
                return;
            case 25:
                callback.onCardWriteFailed();
                return;
            case 26:
                callback.onCode26();
                return;
            case 34:
                callback.onCode34();
                return;
            case 35:
                callback.onCode35();
                return;
            case 65:
                callback.onCode65();
                return;
            case 66:
                callback.onCode66();
                return;
            case 72:
                callback.onCode72();
                return;
            case 74:
                callback.onCode74();
                return;
            case 75:
                callback.onCardWriteSuccess();
                return;
            case 77:
                callback.onRawData(data);
                return;
            case 80:
                callback.onCode80();
                return;
            case 96:
                callback.onCode96();
                return;
            case 128:
                callback.onCode128();
                return;
            case 195:
                callback.onCode195();
                return;
            case 199:
                callback.onCode199();
                return;
            case 209:
                callback.onCode209();
                return;
            case 222:
                callback.onCode222();
                return;
            case 228:
                callback.onCode228();
                return;
            case 229:
                callback.onCode229();
                return;
            case 234:
                callback.onCode234();
                return;
            case 236:
                callback.onCode236();
                return;
            case 237:
                callback.onCode237();
                return;
            case 241:
                callback.onCardError();
                return;
            case 244:
                callback.onCode244();
                return;
            case 245:
                callback.onCode245();
                return;
            case 249:
                callback.onCode249();
                return;
            case 250:
                callback.onCode250();
                return;
            case 254:
                callback.onCode254();
                return;
            case 255:
                callback.onCode255();
                return;
            default:
                return;
        }
    }

    /**
     * Requests here share a layout: bytes 0 and 1 are 27 and 46, byte 2 is fileId, and bytes 3 and
     * 4 hold, low byte first, the count of bytes after index 4. A 12-byte request gives 7. Unset
     * bytes stay zero, as Java arrays start zeroed. This differs from sendSelectMf only in byte 10
     * (48 instead of 63) and in carrying length in byte 11.
     */
    private void sendSelectEf(int fileId, int length) {
        byte[] req = new byte[12];
        req[0] = 27;
        req[1] = 46;
        req[2] = (byte) fileId;
        req[3] = 7;
        req[6] = -92;
        req[9] = 2;
        req[10] = 48;
        req[11] = (byte) length;
        transport.send(req, 0);
    }

    /**
     * 24 bytes, so byte 3 is 19. Byte 2 is the constant 1 rather than fileId. length goes to byte
     * 15 and modulus to byte 23; every other byte is fixed. The caller passes offset and
     * pendingLength.
     */
    private void sendCreateEf(int fileId, int length, int modulus) {
        byte[] req = new byte[24];
        req[0] = 27;
        req[1] = 46;
        req[2] = 1;
        req[3] = 19;
        req[6] = -32;
        req[9] = 14;
        req[10] = 98;
        req[11] = 12;
        req[12] = -128;
        req[13] = 2;
        req[15] = (byte) length;
        req[16] = -126;
        req[17] = 2;
        req[18] = 1;
        req[19] = 1;
        req[20] = -125;
        req[21] = 2;
        req[22] = 48;
        req[23] = (byte) modulus;
        transport.send(req, 0);
    }

    private void sendWriteData(int fileId, byte[] rawData) {
        // Header of 11 bytes followed by the data: 4 data bytes give a 15-byte request.
        byte[] req = new byte[rawData.length + 11];
        int length = rawData.length;

        req[0] = 27;
        req[1] = 46;
        req[2] = (byte) fileId;

        req[5] = 0;
        req[6] = -42;
        req[7] = 0;
        req[8] = 0;
        // These two single bytes keep only the low 8 bits of length + 1 and length, so 4 data
        // bytes give 5 and 4.
        req[9] = (byte) (length + 1);
        req[10] = (byte) length;
        // Frame length, little-endian
        int frameLength = length + 6;
        req[3] = (byte) frameLength;
        req[4] = (byte) (frameLength >> 8);
        for (int i = 0; i < rawData.length; i++) {
            req[i + 11] = rawData[i];
        }

        transport.send(req, 0);
        // Set after sending, matching what the Select_EF branch has already set.
        state = CardState.Card_Write;
    }

    private void sendReadCard() {
        // 10 bytes, so byte 3 is 5; offset is cut to its low 8 bits in the last byte.
        byte[] req = new byte[]{27, 46, (byte) fileId, 5, 0, 0, -80, 0, 0, (byte) offset};

        transport.send(req, 0);
        state = CardState.Card_Read;
    }

    /**
     * 12 bytes with byte 11 left zero; byte 10 is what sets this apart from sendSelectEf.
     */
    private void sendSelectMf(int fileId) {
        byte[] req = new byte[12];
        req[0] = 27;
        req[1] = 46;
        req[2] = (byte) fileId;
        req[3] = 7;
        req[6] = -92;
        req[9] = 2;
        req[10] = 63;

        transport.send(req, 0);
    }

    /**
     * 26 bytes, so byte 3 is 21; only byte 2 depends on the argument.
     */
    private void sendCreateMf(int fileId) {
        byte[] req = new byte[26];
        req[0] = 27;
        req[1] = 46;
        req[2] = (byte) fileId;
        req[3] = 21;
        req[6] = -32;
        req[9] = 16;
        req[10] = 98;
        req[11] = 14;
        req[12] = -126;
        req[13] = 1;
        req[14] = 56;
        req[15] = -125;
        req[16] = 2;
        req[17] = 63;
        req[19] = -124;
        req[20] = 5;
        req[21] = 77;
        req[22] = 69;
        req[23] = 84;
        req[24] = 83;
        req[25] = 76;

        transport.send(req, 0);
    }

    /**
     * Maps 0-255 onto 1-5, with lower raw values giving higher levels: 0 gives 255 / 51 = 5, 100
     * gives 155 / 51 = 3, and 255 gives 0, raised to 1. Inputs outside 0-255 are clamped the same
     * way.
     */
    public int toSignalLevel(int signal) {
        signal = (255 - signal) / 51;
        if (signal < 1) {
            signal = 1;
        }
        if (signal > 5) {
            signal = 5;
        }
        return signal;
    }

    // Table-driven CRC-16 over the first length bytes; returns {high, low}.
    private byte[] crc(byte[] data, int length) {
        // Both halves start at zero, so length 0 returns {0, 0} without reading the tables.
        int crcHigh = 0;
        int crcLow = 0;

        for (int i = 0; i < length; i += 1) {
            // The masked byte and crcLow are both below 256, so index stays in 0-255 and table
            // lookups stay in range.
            int index = (data[i] & 255) ^ crcLow;

            // The new low byte uses the old high byte, so this line must run before crcHigh is
            // replaced.
            crcLow = crcLowTable[index] ^ crcHigh;
            crcHigh = crcHighTable[index];
        }

        // For a one-byte input b the result is {crcHighTable[b], crcLowTable[b]}.
        return new byte[]{(byte) crcHigh, (byte) crcLow};
    }

    // The last two bytes of the frame carry the CRC of the bytes before them.
    private boolean ChecksumValid(byte[] data, int length) {
        // Fewer than two bytes cannot hold a CRC. For length 5, crc covers bytes 0-2 and is
        // compared with bytes 3 and 4.
        if (length < 2 || length > data.length) {
            return false;
        }
        byte[] crc = crc(data, length - 2);
        if (crc[0] != data[length - 2] || crc[1] != data[length - 1]) {
            return false;
        }
        return true;
    }

    /**
     * Filled in the constructor with 256 entries each; read only by crc.
     */
    private int[] crcHighTable, crcLowTable;
    /**
     * Text built by ParseMagneticTrack and handed to onMagneticCardData.
     */
    String output;

    // Decodes magnetic stripe data (tracks selected by control bytes 1-3) into readable text in output.
    private void ParseMagneticTrack(byte[] data) {
        String szTrack = "";
        String ddTrack = "";
        String xxTrack = "";
        String tController = "";
        String expDate = "";
        String serviceC = "";
        String discretionary = "";
        // Starts at 1, so text before any track control byte is treated as track 1.
        byte Track_Seperator = 1;
        int fieldSize = 0;
        // 0 only for the first printable byte of a call; after that 1, 2 and 3 pick the
        // accumulator. fieldSize counts stored bytes in the current field and, in field 3, picks
        // the sub-field.
        byte tField = (byte) 0;

        for (int i = 0; i < data.length; i++) {
            // Only bytes 32-126 are treated as text; the else branch handles the rest.
            if (data[i] >= (byte) 32 && data[i] <= (byte) 126) {
                switch (tField) {
                    case (byte) 0:
                        // The first printable byte is stored unless it is a separator, but tField
                        // advances either way, and the same byte is still checked below, so a
                        // leading 63 flushes at once.
                        if (!(data[i] == (byte) 94 || data[i] == (byte) 61 || data[i] == (byte) 63 || data[i] == (byte) 47)) {
                            xxTrack = new StringBuilder(String.valueOf(xxTrack)).append((char) data[i]).toString();
                        }
                        tField++;
                        fieldSize = 0;
                        break;
                    case (byte) 1:
                        // In field 1, byte 47 is stored, unlike in fields 0 and 2.
                        if (!(data[i] == (byte) 94 || data[i] == (byte) 61 || data[i] == (byte) 63)) {
                            szTrack = new StringBuilder(String.valueOf(szTrack)).append((char) data[i]).toString();
                            fieldSize++;
                        }
                        break;
                    case (byte) 2:
                        if (!(data[i] == (byte) 94 || data[i] == (byte) 61 || data[i] == (byte) 63 || data[i] == (byte) 47)) {
                            ddTrack = new StringBuilder(String.valueOf(ddTrack)).append((char) data[i]).toString();
                            fieldSize++;
                        }
                        break;
                    case (byte) 3:
                        if (data[i] == (byte) 94 || data[i] == (byte) 61 || data[i] == (byte) 63) {
                            break;
                        }
                        // Field 3 is split by position: after a reset, 9 bytes give 2 to
                        // tController, 2 to expDate, 3 to serviceC and 2 to discretionary.
                        if (fieldSize < 2) {
                            tController = new StringBuilder(String.valueOf(tController)).append((char) data[i]).toString();
                            fieldSize++;
                            break;
                        } else if (fieldSize >= 2 && fieldSize < 4) {
                            expDate = new StringBuilder(String.valueOf(expDate)).append((char) data[i]).toString();
                            fieldSize++;
                            break;
                        } else if (fieldSize >= 4 && fieldSize < 7) {
                            serviceC = new StringBuilder(String.valueOf(serviceC)).append((char) data[i]).toString();
                            fieldSize++;
                            break;
                        } else {
                            discretionary = new StringBuilder(String.valueOf(discretionary)).append((char) data[i]).toString();
                            fieldSize++;
                            break;
                        }
                    default:
                        break;
                }
                // Separator bytes were not stored above; here they drive the field and track
                // changes.
                byte b = data[i];
                if (b == (byte) 63) {
                    // End sentinel: flush the fields of the current track
                    switch (Track_Seperator) {
                        // Only non-empty fields are written, each under its label, and every field
                        // used here is then cleared.
                        case (byte) 1:
                            output += "\nTrack 1 Data : ";

                            if (!xxTrack.equals("")) {
                                output += "\nFormat Code : ";
                                output = output + xxTrack;
                            }

                            xxTrack = "";

                            if (!szTrack.equals("")) {
                                output += "\nCard Number : ";
                                output = output + szTrack;
                            }

                            szTrack = "";

                            if (!ddTrack.equals("")) {
                                output += "\nCard Holder's Name : ";
                                output = output + ddTrack;
                            }

                            ddTrack = "";

                            if (!expDate.equals("")) {
                                output += "\nValid Upto (MMYY) : ";
                                output = output + expDate;
                            }

                            expDate = "";

                            if (!tController.equals("")) {
                                output += " / ";
                                output = output + tController;
                            }

                            tController = "";

                            if (!serviceC.equals("")) {
                                output += "\nService Code : ";
                                output = output + serviceC;
                            }

                            serviceC = "";

                            if (!discretionary.equals("")) {
                                output += "\nDiscretionary Data : ";
                                output = output + discretionary;
                            }

                            discretionary = "";
                            break;
                        case (byte) 2:
                            // Track 2 and 3 flushes leave xxTrack and ddTrack untouched, and track
                            // 3 also keeps expDate, tController and serviceC, so text left in them
                            // appears at a later flush.
                            output += "\n\nTrack 2 Data : ";

                            if (!szTrack.equals("")) {
                                output += "\nCard Number : ";
                                output = output + szTrack;
                            }

                            szTrack = "";

                            if (!expDate.equals("")) {
                                output += "\nValid Upto (MMYY) : ";
                                output = output + expDate;
                            }

                            expDate = "";

                            if (!tController.equals("")) {
                                output += " / ";
                                output = output + tController;
                            }

                            tController = "";

                            if (!serviceC.equals("")) {
                                output += "\nService Code : ";
                                output = output + serviceC;
                            }

                            serviceC = "";

                            if (!discretionary.equals("")) {
                                output += "\nDiscretionary Data : ";
                                output = output + discretionary;
                            }

                            discretionary = "";
                            break;
                        case (byte) 3:
                            output += "\n\nTrack 3 Data : ";

                            if (!szTrack.equals("")) {
                                output += "\nCard Number : ";
                                output = output + szTrack;
                            }

                            szTrack = "";

                            if (!discretionary.equals("")) {
                                output += "\nDiscretionary Data : ";
                                output = output + discretionary;
                            }

                            discretionary = "";
                            break;
                        default:
                            break;
                    }
                    // After each 63, collection restarts at field 1, so field 0 is never reached
                    // again in this call.
                    tField = (byte) 1;
                    fieldSize = 0;
                } else if (b == (byte) 94 || b == (byte) 61) {
                    // Field separators move on to the next field of the current track
                    switch (Track_Seperator) {
                        case (byte) 1:
                            // Each 94 in track 1 steps the field 1, 2, 3; a third one makes tField
                            // 4, which the switch ignores, so bytes are dropped until the next 63.
                            if (b == (byte) 94) {
                                tField++;
                                fieldSize = 0;
                            }
                            break;
                        case (byte) 2:
                            if (b == (byte) 61) {
                                // Jumps to field 3 with fieldSize 0, so the bytes after it fill
                                // tController first.
                                tField = (byte) 3;
                                fieldSize = 0;
                            }
                            break;
                        case (byte) 3:
                            if (b == (byte) 61) {
                                tField = (byte) 3;
                                // fieldSize 7 puts every later byte of track 3 into discretionary.
                                fieldSize = 7;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Only 1, 2 and 3 switch tracks; other control bytes are skipped. tField is not
                // reset here, so a switch in mid-field keeps filling the same field.
                if (data[i] == (byte) 1) {
                    Track_Seperator = (byte) 1;
                } else if (data[i] == (byte) 2) {
                    Track_Seperator = (byte) 2;
                } else if (data[i] == (byte) 3) {
                    Track_Seperator = (byte) 3;
                }
            }
        }
    }

}
