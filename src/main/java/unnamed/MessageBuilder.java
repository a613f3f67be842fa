/*
 * Builds the text commands for the server. Each is a two-letter code, then optional tab-separated
 * arguments, then a newline. For example, buildPcMessage(3) returns "pc\t3\n". Each builder also
 * logs its message, except that the gc login message is logged with the password masked.
 */
package unnamed;

public final class MessageBuilder {
	
	/**
	 * Fields are appended unescaped, so a tab or newline inside login or password would add extra
	 * fields or lines to the message.
	 */
	public static String buildGcMessage(String strLogin, String strPass){
		StringBuffer sbMsg = new StringBuffer();
		sbMsg.append("gc");
	    sbMsg.append("\t");
	    sbMsg.append(strLogin);
	    sbMsg.append("\t");
	    sbMsg.append(strPass);
	    sbMsg.append("\n");
	    // Logged from parts rather than sbMsg so the password stays off the console.
	    System.out.println("Send msg gc\t"+strLogin+"\t****");
		return sbMsg.toString();
	}

	public static String buildPcMessage(int chno){
		StringBuffer sbMsg = new StringBuffer();
		sbMsg.append("pc");
	    sbMsg.append("\t");
	    sbMsg.append(String.valueOf(chno));
	    sbMsg.append("\n");
	    System.out.println("Send msg "+sbMsg.toString());
		return sbMsg.toString();
	}

	public static String buildDrMessage(){
		StringBuffer sbMsg = new StringBuffer();
		sbMsg.append("dr");
	    sbMsg.append("\n");
	    System.out.println("Send msg "+sbMsg.toString());
		return sbMsg.toString();
	}

	public static String buildDsMessage(){
		StringBuffer sbMsg = new StringBuffer();
		sbMsg.append("ds");
	    sbMsg.append("\n");
	    System.out.println("Send msg "+sbMsg.toString());
		return sbMsg.toString();
	}

	public static String buildDpMessage(int type){
		StringBuffer sbMsg = new StringBuffer();
		sbMsg.append("dp");
	    sbMsg.append("\t");
	    sbMsg.append(String.valueOf(type));
	    sbMsg.append("\n");
	    System.out.println("Send msg "+sbMsg.toString());
		return sbMsg.toString();
	}

	/**
	 * buildYtMessage(5, 1) returns "yt\t5\t1\n".
	 */
	public static String buildYtMessage(int ptzCode, int ptzMode){
		StringBuffer sbMsg = new StringBuffer();
		sbMsg.append("yt");
	    sbMsg.append("\t");
	    sbMsg.append(String.valueOf(ptzCode));
	    sbMsg.append("\t");
	    sbMsg.append(String.valueOf(ptzMode));
	    sbMsg.append("\n");
	    System.out.println("Send msg "+sbMsg.toString());
		return sbMsg.toString();
	}
}
