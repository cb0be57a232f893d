/*
 * Reports link statistics in one of two formats chosen by statisticsType. Type 2 uses counters
 * copied from LongRunningService by collectStatistics. Type 3 reads OwnPositionMessage type
 * counts, the processor's elapsed time and the service's sent and byte counts at the moment of the
 * call. getSummary gives the values as colon-separated text, and toBytes packs them into five
 * 32-bit words.
 */
package app.protocol.message;

import app.protocol.message.MessageProtocol.MsgType;

import com.lornevex.android.apps.lifering.LongRunningService;

import app.fields.MessageProcessor;

public class StatisticsMessage extends BaseMessage implements Message2 {

    /**
     * 20 matches the five 32-bit words, 4+12+16 bits and then four 16+16 pairs, that toBytes
     * writes for types 2 and 3.
     */
    private int statisticsLimit = 20;
    /**
     * Only the values 2 and 3 produce output. Any other value gives an empty summary and an empty
     * byte array.
     */
    int statisticsType;
    private int statCounterM;
    private int statCounterQ;
    private int statCounterP;
    private int statCounterL;
    private int statCounterN;
    private int statCounterR;
    private int statCounterS;
    /**
     * Statistics Type Constructor
     */
    public StatisticsMessage() {
        messageType = MsgType.MSG_STATISTICS;
        setEnabled(false);
    }

    @Override
    public int getLength() {
        return statisticsLimit;
    }

    public void setStatisticsType(int statisticsType) {
        this.statisticsType = statisticsType;
    }

    @Override
    public String getSummary() {
        StringBuffer summary = new StringBuffer();
        switch (statisticsType) {
            case 2:
                summary.append(context.describe());
                summary.append(":");
                summary.append(statisticsType);
                summary.append(":");
                summary.append(statCounterM);
                summary.append(":");
                summary.append(statCounterQ);
                summary.append(":");
                summary.append(statCounterP);
                summary.append(":");
                summary.append(statCounterL);
                summary.append(":");
                summary.append(statCounterN);
                summary.append(":");
                // These two literal zeros stand where toBytes writes the zero halves of the third
                // and fourth pairs.
                summary.append("0");
                summary.append(":");
                summary.append(statCounterR);
                summary.append(":");
                summary.append("0");
                summary.append(":");
                summary.append(statCounterS);
                break;
            case 3:
                summary.append(context.describe());
                summary.append(":");
                summary.append(statisticsType);
                summary.append(":");
                // Type 3 values are read live on each call, so getSummary and toBytes can report
                // different numbers if the counters change between the two calls.
                summary.append(OwnPositionMessage.getTypeCount('I'));
                summary.append(":");
                summary.append(OwnPositionMessage.getTypeCount('L'));
                summary.append(":");
                summary.append(OwnPositionMessage.getTypeCount('T'));
                summary.append(":");
                summary.append(OwnPositionMessage.getAltTypeCount('I'));
                summary.append(":");
                summary.append(OwnPositionMessage.getAltTypeCount('L'));
                summary.append(":");
                summary.append(OwnPositionMessage.getAltTypeCount('T'));
                summary.append(":");
                summary.append(MessageProcessor.getElapsed());
                summary.append(":");
                summary.append(LongRunningService.getSentCount() );
                summary.append(":");
                summary.append(LongRunningService.getByteCount());
                break;
        }
        return summary.toString();
    }

    @Override
    public String getDetail() {
        String detail = new StringBuffer()
                .append(super.getDetail())
                .append(context.describe())
                .toString();
        return detail;
    }

    @Override
    public byte[] toBytes() {

        byte[] outBytes = {};

        int[] fields = new int[3];
        int[] fieldWidths = {4, 12, 16};
        int[] pairWidths = {16, 16};

        switch (statisticsType) {
            case 2:
                fields[0] = statisticsType;
                fields[1] = 0;
                fields[2] = statCounterM;
                byte[] ioBytes = ByteCodec.append(outBytes, ByteCodec.packFields(fields, fieldWidths));
                int[] pairFields = new int[2];
                pairFields[0] = statCounterQ;
                pairFields[1] = statCounterP;
                ioBytes = ByteCodec.append(ioBytes, ByteCodec.packFields(pairFields, pairWidths));
                pairFields[0] = statCounterL;
                pairFields[1] = statCounterN;
                ioBytes = ByteCodec.append(ioBytes, ByteCodec.packFields(pairFields, pairWidths));
                pairFields[0] = 0;
                pairFields[1] = statCounterR;
                ioBytes = ByteCodec.append(ioBytes, ByteCodec.packFields(pairFields, pairWidths));
                pairFields[0] = statCounterS;
                pairFields[1] = 0;
                outBytes = ByteCodec.append(ioBytes, ByteCodec.packFields(pairFields, pairWidths));
                break;
            case 3:
                fields[0] = statisticsType;
                fields[1] = 0;
                fields[2] = OwnPositionMessage.getTypeCount('I');
                ioBytes = ByteCodec.append(outBytes, ByteCodec.packFields(fields, fieldWidths));
                pairFields = new int[2];
                pairFields[0] = OwnPositionMessage.getTypeCount('L');
                pairFields[1] = OwnPositionMessage.getTypeCount('T');
                ioBytes = ByteCodec.append(ioBytes, ByteCodec.packFields(pairFields, pairWidths));
                pairFields[0] = OwnPositionMessage.getAltTypeCount('I');
                pairFields[1] = OwnPositionMessage.getAltTypeCount('L');
                ioBytes = ByteCodec.append(ioBytes, ByteCodec.packFields(pairFields, pairWidths));
                pairFields[0] = OwnPositionMessage.getAltTypeCount('T');
                // The elapsed value is cast to int before being packed into a 16-bit slot.
                pairFields[1] = (int) MessageProcessor.getElapsed();
                ioBytes = ByteCodec.append(ioBytes, ByteCodec.packFields(pairFields, pairWidths));
                pairFields[0] = LongRunningService.getSentCount();
                pairFields[1] = LongRunningService.getByteCount();
                outBytes = ByteCodec.append(ioBytes, ByteCodec.packFields(pairFields, pairWidths));
                break;
        }

        return outBytes;
    }

    /**
     * Must run before getSummary or toBytes for type 2; otherwise all seven counters are still 0.
     * Two of them come from the service's take methods, while the rest come from get methods.
     */
    public void collectStatistics() {
        this.statCounterM = LongRunningService.getReadCount();
        this.statCounterQ = LongRunningService.getWriteCount();
        this.statCounterP = LongRunningService.getConnectCount();
        this.statCounterL = LongRunningService.takeByteCount();
        this.statCounterR = LongRunningService.getErrorCount();
        this.statCounterN = LongRunningService.takeReadCount();
        this.statCounterS = LongRunningService.getCloseCount();
    }


}
