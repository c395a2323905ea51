/*
 * Decodes "%uXXXX" and "%XX" escapes in a server reply into plain characters, with a first pass
 * over four-hex-digit escapes and a second over two-digit ones.
 */
package com.ObdeRel;

public class encode {

	public static String decodeUnicode(String dataStr) {
		int start = 0;
		int end = 0;
		final StringBuffer buffer = new StringBuffer();
		String char_str="";
		String operStr=dataStr;

        if (operStr != null && operStr.indexOf("%u") == -1) {
        	buffer.append(operStr);
		} else {
			// Text before the first "%u" is split off and copied as is, so the loop below always
			// starts on an escape.
			if(operStr != null && !operStr.equals("") && !operStr.startsWith("%u"))
			{
				char_str = operStr
						.substring(0, operStr.indexOf("%u"));
				operStr = operStr
						.substring(operStr.indexOf("%u"),
								operStr.length());
			}
			buffer.append(char_str);
			// Each loop step takes exactly six characters; e.g. "x%u0041y%42" gives "x", then "A",
			// then copies "y%42" because no "%u" remains.
			while (operStr != null && !operStr.equals("")
					&& operStr.startsWith("%u")) {
				char_str = operStr.substring(0, 6);
				operStr = operStr.substring(6, operStr.length());
				// 按十六进制转换为字符
				char letter = (char) Integer.parseInt(char_str.substring(2, char_str.length()), 16);
				// 添加到builder中
				buffer.append(String.valueOf(letter));
				// 判断后面是否还有以%u开头的内容，有则截取

				if (operStr.indexOf("%u") == -1) {
					buffer.append(operStr);
				} else {
					char_str = operStr.substring(0, operStr
							.indexOf("%u"));
					operStr = operStr.substring(operStr.indexOf("%u"),
							operStr.length());

					buffer.append(char_str);
				}

			}
		}
		// 再解码剩余的%XX形式; a % that two hex digits don't follow stays as it is
		String ret=buffer.toString();
		int from=0;
		while(true)
		{
			if (ret.indexOf("%", from) > -1) {
				start = ret.indexOf("%", from);
	 			end = start + 3;
				from = start + 1;
				// A "%" that is not followed by two hex digits is stepped over via from, so text
				// like "50%" stays unchanged.
				if (end > ret.length() || !ret.substring(start + 1, end).matches("[0-9A-Fa-f]{2}"))
					continue;
				char_str = ret.substring(start, end);
				String fc = char_str.substring(1, char_str.length());
				char letter = (char) Integer.parseInt(fc, 16);
				// replace swaps every copy of the same escape, so "y%42" from the example becomes
				// "yB" and the result is "xAyB".
				ret=ret.replace(char_str, String.valueOf(letter));
			}
			else
				break;
		}
		return ret;
	}

}
