/*
 * Defines the protocol's enumerations and the lookups that translate message types between three
 * forms: the enum constant, a numeric wire id and a short text code. typeToId and fromId are
 * inverse switches over the same set of ids. toCode and fromCode pair constants with lowercase
 * codes, matched case-insensitively on input. A value outside these tables, in either direction,
 * resolves to MSG_UNKNOWN, id 0 or code "unk" rather than raising an error. A null type passed to
 * typeToId or toCode throws from its switch.
 */
package app.protocol.message;

public class MessageProtocol {
	/**
	 * The sub-message, payload and encoding enums carry no explicit values, so each constant is
	 * identified only by its name or declaration position, and inserting one shifts the ordinal of
	 * every constant after it.
	 */
	public static enum SubMsgType {
		SUB_MSG_UNKNOWN,
		SMS_TYPE,
		TCP_TYPE,
		MSGS_TYPE;
	}

	/**
	 * PayloadType and MessageEncoding list their four kinds in the same order (unknown, text,
	 * binary, simple), so their ordinals line up one to one.
	 */
	public static enum PayloadType {
		UNKNOWN_PAYLOAD,
		TEXT_PAYLOAD,
		BINARY_PAYLOAD,
		SIMPLE_PAYLOAD;
	}

	public static enum MessageEncoding {
		AGIS_UNKNOWN_MESSAGE,
		AGIS_TEXT_MESSAGE,
		AGIS_BINARY_MESSAGE,
		AGIS_SIMPLE_MESSAGE;
	}

	public static String TCP_HEADER = "AGISTCP";
	public static String BIN_HEADER = "AGISBIN";
	public static String SMP_HEADER = "AGISSMP";

	/**
	 * The integer given to each constant is not stored; the numeric wire id comes only from the
	 * typeToId and fromId switches. Changing or adding an id means editing both switches, and for
	 * a text code, toCode and fromCode as well.
	 */
	public static enum MsgType {
		/**
		 * Leading-zero literals such as 07 are octal in Java. For 0 to 7 they equal the decimal
		 * values, and the list moves to plain 8 and 9 because 08 and 09 would not compile.
		 */
		MSG_UNKNOWN(00), MSG_OWN_POSITION(01), MSG_TRACK_POSITION(02),
		MSG_TRACK_AMPLIFY(03), MSG_SEA_AMPLIFY(04), MSG_TRACK_VIDEO(05),
		MSG_TRACK_ATTACHED(06), MSG_TRACK_DLSPEC(07), MSG_TRACK_REPORT(8),
		MSG_AIR_AMPLIFY(9), MSG_TEXT_MESSAGE(10), MSG_COMMAND(11),
		MSG_SIMPLE_POSITION(12), MSG_GRND_AMPLIFY(13), MSG_POINTER(14),
		MSG_NOTIFICATION(15), MSG_SITE_AMPLIFY(16),
		MSG_BIOMETRIC(17), MSG_SPACE_AMPLIFY(19), MSG_NETUSERS(20),
		MSG_GROUP_REQUEST(21), MSG_ASSOCIATES(22), MSG_KEYMGMT(23),
		MSG_GROUP_ADMIN(24), MSG_GROUP_RESPONSE(25), MSG_GROUP_INVITE(26),
		MSG_LOGIN(27), MSG_OVERLAY(28) , MSG_PTT_CHANNEL(29), MSG_ECHO(30), MSG_STATISTICS(31),
		MSG_ACKNOWLEDGE(32), MSG_INFRASTRUCTURE(33), MSG_FILEXFER(40), MSG_MAP_REQUEST(41),
		MSG_MAP_RESPONSE(42), MSG_IMAGE_REQUEST(43), MSG_IMAGE_RESPONSE(44),
		MSG_IMAGE_STATUS(45), MSG_ATTACHED_REQUEST(46), MSG_MAP_AVAIL(47), MSG_DB_REQUEST(50),
		MSG_DB_RESPONSE(51), MSG_DB_REC_REQUEST(52), MSG_DB_REC_RESPONSE(53),
		MSG_DB_CONTENT(54), MSG_DB_ADMIN(55), MSG_DRAWING_SEGMENT(60), MSG_WHITEBOARD(61),
		MSG_CHAT_PACKET(70), MSG_INTEL_AMPLIFY(71), MSG_LOCATION_REQUEST(80), MSG_LOCATION_RESPONSE(81),
		MSG_ELEV_REQUEST(90), MSG_ELEV_RESPONSE(91),
		MSG_AUDIO_MESSAGE(98), MSG_VIDEO_MESSAGE(99), MSG_PHOTO_MESSAGE(99),
		MSG_DB_GRAPHICS(199),
		MSG_GENERAL_MESSAGE(97);

		MsgType(int id) {}

		/**
		 * Returns the numeric wire id. Switching on a null type throws NullPointerException. A
		 * type with no case here gets 0, the same id as MSG_UNKNOWN. The elevation, media and
		 * graphics types are among those with no case.
		 */
		public static int typeToId(MsgType msgType) {
			int rval = 0;	// MSG_UNKNOWN

			// The cases here cover exactly the ids that fromId accepts, so fromId(typeToId(t))
			// gives t back for each listed type. For example, MSG_DB_REC_REQUEST goes to 52 and
			// back to MSG_DB_REC_REQUEST, while MSG_ELEV_REQUEST goes to 0 and comes back as
			// MSG_UNKNOWN.
			switch (msgType) {
				case MSG_UNKNOWN: rval = 00; break;
				case MSG_OWN_POSITION: rval = 01; break;
				case MSG_TRACK_POSITION: rval = 02; break;
				case MSG_TRACK_AMPLIFY: rval = 03; break;
				case MSG_SEA_AMPLIFY: rval = 04; break;
				case MSG_TRACK_VIDEO: rval = 05; break;
				case MSG_TRACK_ATTACHED: rval = 06; break;
				case MSG_TRACK_DLSPEC: rval = 07; break;
				case MSG_TRACK_REPORT: rval = 8; break;
				case MSG_AIR_AMPLIFY: rval = 9; break;
				case MSG_TEXT_MESSAGE: rval = 10; break;
				case MSG_COMMAND: rval = 11; break;
				case MSG_SIMPLE_POSITION: rval = 12; break;
				case MSG_GRND_AMPLIFY: rval = 13; break;
				case MSG_POINTER: rval = 14; break;
				case MSG_NOTIFICATION: rval = 15; break;
				case MSG_SITE_AMPLIFY: rval = 16; break;
				case MSG_BIOMETRIC: rval = 17; break;
				case MSG_SPACE_AMPLIFY: rval = 19; break;
				case MSG_NETUSERS: rval = 20; break;
				case MSG_GROUP_REQUEST: rval = 21; break;
				case MSG_ASSOCIATES: rval = 22; break;
				case MSG_KEYMGMT: rval = 23; break;
				case MSG_GROUP_ADMIN: rval = 24; break;
				case MSG_GROUP_RESPONSE: rval = 25; break;
				case MSG_GROUP_INVITE: rval = 26; break;
				case MSG_LOGIN: rval = 27; break;
				case MSG_OVERLAY: rval = 28; break;
				case MSG_PTT_CHANNEL: rval = 29; break;
				case MSG_ECHO: rval = 30; break;
				case MSG_STATISTICS: rval = 31; break;
				case MSG_ACKNOWLEDGE: rval = 32; break;
				case MSG_INFRASTRUCTURE: rval = 33; break;
				case MSG_FILEXFER: rval = 40; break;
				case MSG_MAP_REQUEST: rval = 41; break;
				case MSG_MAP_RESPONSE: rval = 42; break;
				case MSG_IMAGE_REQUEST: rval = 43; break;
				case MSG_IMAGE_RESPONSE: rval = 44; break;
				case MSG_IMAGE_STATUS: rval = 45; break;
				case MSG_ATTACHED_REQUEST: rval = 46; break;
				case MSG_MAP_AVAIL: rval = 47; break;
				case MSG_DB_REQUEST: rval = 50; break;
				case MSG_DB_RESPONSE: rval = 51; break;
				case MSG_DB_REC_REQUEST: rval = 52; break;
				case MSG_DB_REC_RESPONSE: rval = 53; break;
				case MSG_DB_CONTENT: rval = 54; break;
				case MSG_DB_ADMIN: rval = 55; break;
				case MSG_DRAWING_SEGMENT: rval = 60; break;
				case MSG_WHITEBOARD: rval = 61; break;
				case MSG_CHAT_PACKET: rval = 70; break;
				case MSG_INTEL_AMPLIFY: rval = 71; break;
				case MSG_LOCATION_REQUEST: rval = 80; break;
				case MSG_LOCATION_RESPONSE: rval = 81; break;
			}

			return rval;
		}

		public static MsgType fromCode(String cmdCode) {
			// Returned unchanged for null, for an empty string, and for any code that no branch
			// below matches, e.g. "xyz".
			MsgType mt = MSG_UNKNOWN;
			// Matching ignores case, so "DRRQ" and "drrq" both give MSG_DB_REC_REQUEST. No code
			// leads to MSG_NOTIFICATION, MSG_OVERLAY, MSG_SPACE_AMPLIFY, MSG_INTEL_AMPLIFY, or the
			// elevation, media, general or graphics types.
			if (cmdCode != null && cmdCode.length() > 0) {
				if (cmdCode.equalsIgnoreCase("unk")) {
					mt = MSG_UNKNOWN;
				} else if (cmdCode.equalsIgnoreCase("opr")) {
					mt = MSG_OWN_POSITION;
				} else if (cmdCode.equalsIgnoreCase("trk")) {
					mt = MSG_TRACK_POSITION;
				} else if (cmdCode.equalsIgnoreCase("amp")) {
					mt = MSG_TRACK_AMPLIFY;
				} else if (cmdCode.equalsIgnoreCase("air")) {
					mt = MSG_AIR_AMPLIFY;
				} else if (cmdCode.equalsIgnoreCase("grnd")) {
					mt = MSG_GRND_AMPLIFY;
				} else if (cmdCode.equalsIgnoreCase("sea")) {
					mt = MSG_SEA_AMPLIFY;
				} else if (cmdCode.equalsIgnoreCase("site")) {
					mt = MSG_SITE_AMPLIFY;
				} else if (cmdCode.equalsIgnoreCase("vsrc")) {
					mt = MSG_TRACK_VIDEO;
				} else if (cmdCode.equalsIgnoreCase("att")) {
					mt = MSG_TRACK_ATTACHED;
				} else if (cmdCode.equalsIgnoreCase("tdl")) {
					mt = MSG_TRACK_DLSPEC;
				} else if (cmdCode.equalsIgnoreCase("rpt")) {
					mt = MSG_TRACK_REPORT;
				} else if (cmdCode.equalsIgnoreCase("txt")) {
					mt = MSG_TEXT_MESSAGE;
				} else if (cmdCode.equalsIgnoreCase("com")) {
					mt = MSG_COMMAND;
				} else if (cmdCode.equalsIgnoreCase("spr")) {
					mt = MSG_SIMPLE_POSITION;
				} else if (cmdCode.equalsIgnoreCase("ptr")) {
					mt = MSG_POINTER;
				} else if (cmdCode.equalsIgnoreCase("net")) {
					mt = MSG_NETUSERS;
				} else if (cmdCode.equalsIgnoreCase("grp")) {
					// Whole-string comparison keeps "grp" from matching "grpa", "grpr" or "grpi"
					// further down, so the order of the branches does not change the result.
					mt = MSG_GROUP_REQUEST;
				} else if (cmdCode.equalsIgnoreCase("lic")) {
					mt = MSG_ASSOCIATES;
				} else if (cmdCode.equalsIgnoreCase("ech")) {
					mt = MSG_ECHO;
				} else if (cmdCode.equalsIgnoreCase("sta")) {
					mt = MSG_STATISTICS;
				} else if (cmdCode.equalsIgnoreCase("ack")) {
					mt = MSG_ACKNOWLEDGE;
				} else if (cmdCode.equalsIgnoreCase("key")) {
					mt = MSG_KEYMGMT;
				} else if (cmdCode.equalsIgnoreCase("lgn")) {
					mt = MSG_LOGIN;
				} else if (cmdCode.equalsIgnoreCase("grpa")) {
					mt = MSG_GROUP_ADMIN;
				} else if (cmdCode.equalsIgnoreCase("grpr")) {
					mt = MSG_GROUP_RESPONSE;
				} else if (cmdCode.equalsIgnoreCase("grpi")) {
					mt = MSG_GROUP_INVITE;
				} else if (cmdCode.equalsIgnoreCase("inf")) {
					mt = MSG_INFRASTRUCTURE;
				} else if (cmdCode.equalsIgnoreCase("xfr")) {
					mt = MSG_FILEXFER;
				} else if (cmdCode.equalsIgnoreCase("mreq")) {
					mt = MSG_MAP_REQUEST;
				} else if (cmdCode.equalsIgnoreCase("mrsp")) {
					mt = MSG_MAP_RESPONSE;
				} else if (cmdCode.equalsIgnoreCase("mavl")) {
					mt = MSG_MAP_AVAIL;
				} else if (cmdCode.equalsIgnoreCase("ireq")) {
					mt = MSG_IMAGE_REQUEST;
				} else if (cmdCode.equalsIgnoreCase("irsp")) {
					mt = MSG_IMAGE_RESPONSE;
				} else if (cmdCode.equalsIgnoreCase("ista")) {
					mt = MSG_IMAGE_STATUS;
				} else if (cmdCode.equalsIgnoreCase("arq")) {
					mt = MSG_ATTACHED_REQUEST;
				} else if (cmdCode.equalsIgnoreCase("dreq")) {
					mt = MSG_DB_REQUEST;
				} else if (cmdCode.equalsIgnoreCase("drsp")) {
					mt = MSG_DB_RESPONSE;
				} else if (cmdCode.equalsIgnoreCase("drrq")) {
					mt = MSG_DB_REC_REQUEST;
				} else if (cmdCode.equalsIgnoreCase("drrp")) {
					mt = MSG_DB_REC_RESPONSE;
				} else if (cmdCode.equalsIgnoreCase("dcnt")) {
					mt = MSG_DB_CONTENT;
				} else if (cmdCode.equalsIgnoreCase("dadm")) {
					mt = MSG_DB_ADMIN;
				} else if (cmdCode.equalsIgnoreCase("dwg")) {
					mt = MSG_DRAWING_SEGMENT;
				} else if (cmdCode.equalsIgnoreCase("wb")) {
					mt = MSG_WHITEBOARD;
				} else if (cmdCode.equalsIgnoreCase("cha")) {
					mt = MSG_CHAT_PACKET;
				} else if (cmdCode.equalsIgnoreCase("locq")) {
					mt = MSG_LOCATION_REQUEST;
				} else if (cmdCode.equalsIgnoreCase("locr")) {
					mt = MSG_LOCATION_RESPONSE;
				} else if (cmdCode.equalsIgnoreCase("ptt")) {
					mt = MSG_PTT_CHANNEL;
				} else if (cmdCode.equalsIgnoreCase("bio")) {
					mt = MSG_BIOMETRIC;
				}
			}
			return mt;
		}

		public static String toCode(MsgType mType) {
			// Each case below that only breaks leaves this default in place.
			String mcode = "unk";

			// Every constant has a case here, and a null type throws NullPointerException from the
			// switch. A round trip through fromCode returns the same constant for each type with
			// its own code.
			switch (mType) {
				case MSG_UNKNOWN: mcode = "unk"; break;
				case MSG_OWN_POSITION: mcode = "opr"; break;
				case MSG_TRACK_POSITION: mcode = "trk"; break;
				case MSG_TRACK_AMPLIFY: mcode = "amp"; break;
				case MSG_SEA_AMPLIFY: mcode = "sea"; break;
				case MSG_TRACK_VIDEO: mcode = "vsrc"; break;
				case MSG_TRACK_ATTACHED: mcode = "att"; break;
				case MSG_TRACK_DLSPEC: mcode = "tdl"; break;
				case MSG_TRACK_REPORT: mcode = "rpt"; break;
				case MSG_TEXT_MESSAGE: mcode = "txt"; break;
				case MSG_COMMAND: mcode = "com"; break;
				case MSG_SIMPLE_POSITION: mcode = "spr"; break;
				case MSG_POINTER: mcode = "ptr"; break;
				// Shares "txt" with MSG_TEXT_MESSAGE, so fromCode turns it into MSG_TEXT_MESSAGE
				// and the two cannot be told apart by code.
				case MSG_NOTIFICATION: mcode = "txt"; break;
				case MSG_SITE_AMPLIFY: mcode = "site"; break;
				case MSG_GRND_AMPLIFY: mcode = "grnd"; break;
				case MSG_BIOMETRIC: mcode = "bio"; break;
				case MSG_NETUSERS: mcode = "net"; break;
				case MSG_GROUP_REQUEST: mcode = "grp"; break;
				case MSG_ASSOCIATES: mcode = "lic"; break;
				case MSG_KEYMGMT: mcode = "key"; break;
				case MSG_GROUP_ADMIN: mcode = "grpa"; break;
				case MSG_GROUP_RESPONSE: mcode = "grpr"; break;
				case MSG_GROUP_INVITE: mcode = "grpi"; break;
				case MSG_LOGIN: mcode = "lgn"; break;
				case MSG_PTT_CHANNEL: mcode = "ptt"; break;
				case MSG_ECHO: mcode = "ech"; break;
				case MSG_STATISTICS: mcode = "sta"; break;
				case MSG_ACKNOWLEDGE: mcode = "ack"; break;
				case MSG_INFRASTRUCTURE: mcode = "inf"; break;
				case MSG_FILEXFER: mcode = "xfr"; break;
				case MSG_MAP_REQUEST: mcode = "mreq"; break;
				case MSG_MAP_RESPONSE: mcode = "mrsp"; break;
				case MSG_IMAGE_REQUEST: mcode = "ireq"; break;
				case MSG_IMAGE_RESPONSE: mcode = "irsp"; break;
				case MSG_IMAGE_STATUS: mcode = "ista"; break;
				case MSG_ATTACHED_REQUEST: mcode = "arq"; break;
				case MSG_MAP_AVAIL: mcode = "mavl"; break;
				case MSG_DB_REQUEST: mcode = "dreq"; break;
				case MSG_DB_RESPONSE: mcode = "drsp"; break;
				case MSG_DB_REC_REQUEST: mcode = "drrq"; break;
				case MSG_DB_REC_RESPONSE: mcode = "drrp"; break;
				case MSG_DB_CONTENT: mcode = "dcnt"; break;
				case MSG_DB_ADMIN: mcode = "dadm"; break;
				case MSG_DRAWING_SEGMENT: mcode = "dwg"; break;
				case MSG_WHITEBOARD: mcode = "wb"; break;
				case MSG_CHAT_PACKET: mcode = "cha"; break;
				case MSG_LOCATION_REQUEST: mcode = "locq"; break;
				case MSG_LOCATION_RESPONSE: mcode = "locr"; break;
				// The bare breaks from here on keep "unk", so these types read back through
				// fromCode as MSG_UNKNOWN. MSG_AIR_AMPLIFY, listed among them, is the only one
				// given a code.
				case MSG_OVERLAY: break;
				case MSG_SPACE_AMPLIFY: break;
				case MSG_INTEL_AMPLIFY: break;
				case MSG_AIR_AMPLIFY: mcode = "air"; break;
				case MSG_AUDIO_MESSAGE: break;
				case MSG_VIDEO_MESSAGE: break;
				case MSG_PHOTO_MESSAGE: break;
				case MSG_GENERAL_MESSAGE: break;
				case MSG_DB_GRAPHICS: break;
				case MSG_ELEV_REQUEST: break;
				case MSG_ELEV_RESPONSE: break;
			}

			return mcode;
		}

		static public MsgType fromId(int id) {
			// Ids without a case fall through and return this value. These include negatives, 18,
			// 34 to 39, and the ids declared for the elevation, media, general and graphics types.
			MsgType mType = MSG_UNKNOWN;

			// Example: fromId(53) gives MSG_DB_REC_RESPONSE, and typeToId of that gives 53 back.
			// fromId(98) gives MSG_UNKNOWN even though MSG_AUDIO_MESSAGE is declared with 98.
			switch (id) {
				case 0: mType = MSG_UNKNOWN; break;
				case 01: mType = MSG_OWN_POSITION; break;
				case 02: mType = MSG_TRACK_POSITION; break;
				case 03: mType = MSG_TRACK_AMPLIFY; break;
				case 04: mType = MSG_SEA_AMPLIFY; break;
				case 05: mType = MSG_TRACK_VIDEO; break;
				case 06: mType = MSG_TRACK_ATTACHED; break;
				case 07: mType = MSG_TRACK_DLSPEC; break;
				case 8: mType = MSG_TRACK_REPORT; break;
				case 9: mType = MSG_AIR_AMPLIFY; break;
				case 10: mType = MSG_TEXT_MESSAGE; break;
				case 11: mType = MSG_COMMAND; break;
				case 12: mType = MSG_SIMPLE_POSITION; break;
				case 13: mType = MSG_GRND_AMPLIFY; break;
				case 14: mType = MSG_POINTER; break;
				case 15: mType = MSG_NOTIFICATION; break;
				case 16: mType = MSG_SITE_AMPLIFY; break;
				case 17: mType = MSG_BIOMETRIC; break;
				case 19: mType = MSG_SPACE_AMPLIFY; break;
				case 20: mType = MSG_NETUSERS; break;
				case 21: mType = MSG_GROUP_REQUEST; break;
				case 22: mType = MSG_ASSOCIATES; break;
				case 23: mType = MSG_KEYMGMT; break;
				case 24: mType = MSG_GROUP_ADMIN; break;
				case 25: mType = MSG_GROUP_RESPONSE; break;
				case 26: mType = MSG_GROUP_INVITE; break;
				case 27: mType = MSG_LOGIN; break;
				case 28: mType = MSG_OVERLAY; break;
				case 29: mType = MSG_PTT_CHANNEL; break;
				case 30: mType = MSG_ECHO; break;
				case 31: mType = MSG_STATISTICS; break;
				case 32: mType = MSG_ACKNOWLEDGE; break;
				case 33: mType = MSG_INFRASTRUCTURE; break;
				case 40: mType = MSG_FILEXFER; break;
				case 41: mType = MSG_MAP_REQUEST; break;
				case 42: mType = MSG_MAP_RESPONSE; break;
				case 43: mType = MSG_IMAGE_REQUEST; break;
				case 44: mType = MSG_IMAGE_RESPONSE; break;
				case 45: mType = MSG_IMAGE_STATUS; break;
				case 46: mType = MSG_ATTACHED_REQUEST; break;
				case 47: mType = MSG_MAP_AVAIL; break;
				case 50: mType = MSG_DB_REQUEST; break;
				case 51: mType = MSG_DB_RESPONSE; break;
				case 52: mType = MSG_DB_REC_REQUEST; break;
				case 53: mType = MSG_DB_REC_RESPONSE; break;
				case 54: mType = MSG_DB_CONTENT; break;
				case 55: mType = MSG_DB_ADMIN; break;
				case 60: mType = MSG_DRAWING_SEGMENT; break;
				case 61: mType = MSG_WHITEBOARD; break;
				case 70: mType = MSG_CHAT_PACKET; break;
				case 71: mType = MSG_INTEL_AMPLIFY; break;
				case 80: mType = MSG_LOCATION_REQUEST; break;
				case 81: mType = MSG_LOCATION_RESPONSE; break;
			}

			return mType;
		}
	}

}
