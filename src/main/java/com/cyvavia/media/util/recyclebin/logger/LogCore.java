/*
 * Builds a placeholder suffix that MethodLogger appends after ENTRY, so each traced parameter gets
 * an indexed slot.
 */
package com.cyvavia.media.util.recyclebin.logger;

public class LogCore {
	
	protected static final String ENTRY = "ENTRY";
	protected static final String EXIT = "EXIT";
	protected static final String PARAMETER_FORMAT = " {%d}";

	public static String buildParameterFormat(Object[] params) {
		String format = "";
		if (params != null) {
			StringBuilder builder = new StringBuilder();
			// Three params give " {0} {1} {2}"; null or an empty array gives "".
			for (int i = 0; i < params.length; i++) {
				String param = String.format(PARAMETER_FORMAT, i);
				builder.append(param);
			}
			format = builder.toString();
		}
		return format;
	}

}
