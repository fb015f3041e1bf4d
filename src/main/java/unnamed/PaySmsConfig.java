/*
 * Builds the pay-SMS component from an optional encoded "bw_cpid" application property and keeps a
 * ten-byte record in the "message" record store. The constructor decodes the property, if present,
 * into cpid and extraText, hands that cpid (or "2102") to bwPaySMS, sets its colors, then loads
 * the stored record into recordData. decodeConfig works through decodedBytes and decodedLength and
 * leaves its result in cpid and extraText.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.rms.RecordStore;

import calvirex.bwPaySMS;

public final class PaySmsConfig
{
	bwPaySMS paySms;
	public boolean configLoaded;
	int cpidState = -1;
	String cpid;
	String extraText;
	
	private byte[] decodedBytes = null;
	private int decodedLength = 0;
	
	int recordId = -1;
	int counter = 0;
	public byte[] recordData = new byte[10]; // persisted in the "message" record store
	
	static PaySmsConfig instance;
	boolean pending;
	boolean soundWasEnabled;
	

	PaySmsConfig()
	{
		String s = Midlet.getProperty("bw_cpid");
		String cpid = "2102"; // default when no "bw_cpid" property is set
		if (s != null)
		{
			decodeConfig(s);
			cpid = this.cpid;
		}
		paySms = new bwPaySMS(cpid, 50, 240, 320, Midlet.instance, Midlet.canvas, -6, -7, GameCanvas.smallFont, false);
        int[] cg = { 0x404040, 0xffffff, 0xff0000, 0xffffff };
        paySms.setColorGroup(cg);
        
        syncRecordStore(false); // read
	}

	public final void decodeConfig(String s) {
        // 解码配置字符串，取得 cpid 和文本
        this.cpid = "0";
        this.extraText = "";
        // On null or fewer than four characters, cpid stays "0" and extraText stays empty.
        if (s == null || s.length() < 4) return;
        // 检查字符串长度和填充符
        int padCount = 0, n = 0;
        char[] data = s.toCharArray();
        // Counts trailing '=' characters; more than two rejects the input.
        for (n = data.length - 1; n > 0 && data[n] == '='; n--) {
        	padCount++;
        }
        if (padCount > 2) return;
        
		int i2;
		for (i2 = 0; i2 <= n; i2++) {}
		if (i2 < n) return;

        // 处理填充
		int padding = 0, len = data.length & 0xfffc;
		if (data[len - 2] == '=') padding = 2;
		else if (data[len - 1] == '=') padding = 1;
        // Three bytes per four-character group plus two extra; len 8 gives 8 bytes and, with no
        // padding, decodedLength 6.
        this.decodedBytes = new byte[len / 4 * 3 + 1 + 1];
        for (int i = 0; i <= padding; i++) {
        	this.decodedBytes[this.decodedBytes.length - 1 - i] = '\0';
        }
        this.decodedLength = this.decodedBytes.length - 1 - padding - 1;

        // Base64解码（自定义字母表：0-9, A-Z, a-z, +, /）
        for (int i = 0, j = 0; i < len; i += 4)
        {
        	int sixbit = 0;
            // Characters are read last to first, so the first character lands in the low six bits
            // and the bytes below come out low byte first; unknown characters count as 0.
            for (int k = i + 3; k >= i; k--) {
            	char ch = data[k];
            	byte b = 0;
            	if (ch == '/') b = 63;
            	else if (ch == '+') b = 62;
            	else if (ch >= '0' && ch <= '9') b = (byte)(ch - '0');
            	else if (ch >= 'A' && ch <= 'Z') b = (byte)(ch - 'A' + 10);
            	else if (ch >= 'a' && ch <= 'z') b = (byte)(ch - 'a' + 36);
            	sixbit <<= 6;
            	sixbit |= b & 0xff;
            }
            this.decodedBytes[j] = (byte) sixbit;
            this.decodedBytes[j + 1] = (byte) (sixbit >>> 8);
            this.decodedBytes[j + 2] = (byte) (sixbit >>> 16);
            j+=3;
        }
        // 解密处理
        for (int n1=0, k1=0xff & this.decodedBytes[n1], i1=1; i1 < this.decodedLength; i1++) {
            this.decodedBytes[i1] = (byte) ((0xff & this.decodedBytes[i1]) ^ k1);
            k1 = ( (((k1 >>> 1) | (k1 << 7)) & 0xff) ^ (0xff & this.decodedBytes[i1]) ) & 0xff;
        }

        // 重建元素
        int m = this.decodedBytes[0]; // length of cpid
        StringBuffer sb1 = new StringBuffer(), sb2 = new StringBuffer();
        for (int i3=0; i3 < m; i3++) {
        	sb1.append( (char)this.decodedBytes[i3+1] );
        }
        // The remaining bytes are read in pairs, low byte first, as 16-bit characters.
        for (int i3 = m + 1; i3 < this.decodedLength; i3 += 2) {
        	sb2.append( (char) ( ((this.decodedBytes[i3+1] << 8) & 0xff00) | (0xff & this.decodedBytes[i3]) ));
        }
        
        // 保存结果
        this.cpid = sb1.toString();
        this.extraText = sb2.toString();
	}

	/**
	 * With writeCount true, recordData is written to record 1, added first when the store is
	 * empty; otherwise record 1, if present, is read into recordData. Any exception is ignored.
	 */
	public final void syncRecordStore(boolean writeCount)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("message", true);
			int k = rs.getNumRecords();
			
			if (writeCount)
			{
				if (k == 0)
					rs.addRecord(this.recordData, 0, this.recordData.length);
				else
					rs.setRecord(1, this.recordData, 0, this.recordData.length);
			} else if (k > 0)
				rs.getRecord(1, this.recordData, 0);
			rs.closeRecordStore();
		} catch (Exception e) {
		}	
	}

}
