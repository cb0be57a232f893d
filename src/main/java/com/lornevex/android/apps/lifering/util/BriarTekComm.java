/*
 * Sends text commands to a serial device through LongRunningService and parses its comma-separated
 * replies to pick the next command, forming a small request/reply loop. sendMessage records the
 * command in lastSent and, unless it is an interrupt send, clears canSend so later sends are
 * dropped until onReceived sees a reply. onReceived reads the reply type and lastSent: an OK after
 * a list or ack asks for the next mailbox message, an error falls back to a list or status query,
 * and $MAILBOX, $INBOX and $STATUS lines update the shared static counters. All state is static,
 * so every caller shares one conversation.
 */
package com.lornevex.android.apps.lifering.util;

import android.bluetooth.BluetoothSocket;

import com.lornevex.android.apps.lifering.AppConstants.LogLevel2;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LongRunningService;

import java.util.UUID;

import app.messages.UserLog;

public class BriarTekComm {
    
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static LifeRingApplication app = LifeRingApplication.getInstance();
    public static BluetoothSocket socket;
    public static String txtSendPrefix = "$CMD,TXT_Send,operator@mail.example,";
    public static String txtSendSuffix = ",C,,,,,*END";
    /**
     * statusQuery is only sent after an OK to irdCheckCommand; statusQueryHold is the default
     * follow-up after an OK or an error, and is also sent when a mailbox reply clears a pending
     * queue check.
     */
    public static String statusQuery = "$CMD,Status,0,*END";   
    public static String statusQueryHold = "$CMD,Status,4,*END";  
    public static String mailboxTag = "$MAILBOX";
    public static String irdCheckCommand = "$CMD,IRD_Check,*END";
    public static String mailboxListCommand = "$CMD,MBX_List,0,0,-1,*END";
    public static String mailboxNextCommand = "$CMD,MBX_Next,0,*END";
    public static String mailboxAckCommand = "$CMD,MBX_Ack,0,0,*END";
    public static String mailboxEraseCommand = "$CMD,MBX_Erase,1,3,*END"; 
    public static String inboxTag = "$INBOX";
    static String logTag = "BriarTekComm";
    public static String statusTag = "$STATUS";
    /**
     * Taken from field 6 of each $MAILBOX reply; sentCount is reset to this after each counted
     * send.
     */
    public static int outboxCount = 0;
    public static int sentCount = 0;
    /**
     * Grows by the amount sentCount runs ahead of outboxCount after an OK to an agis:opr or
     * agis:trk send.
     */
    public static int outboxSentTotal = 0;
    public static int queuedAtIridium = 0;
    public static int inboxCount = 0;
    public static boolean connected = false;
    public static int iridiumSessionIndex = 0;
    public static int minutesInSession = 0;
    public static int minutesLeftInSession = 0;
    public static int minutesSinceLastSession = 0;
    /**
     * Gate for sendMessage: cleared by non-interrupt sends, set again by any call to onReceived
     * and by a failed write.
     */
    public static boolean canSend = true;
    private static boolean commandPending = false;
    private static boolean queueCheckPending = false;
    /**
     * onReceived compares this with the command strings by equality, and with "agis:opr" and
     * "agis:trk" by substring, to choose its follow-up.
     */
    public static String lastSent = "";
    
    /**
     * Builds a multi-line summary of the static counters; the values are only as fresh as the last
     * replies parsed by onReceived.
     */
    public static String describeStatus() {
        
        StringBuffer description = new StringBuffer();
        description.append("\n");
        description.append("Connected to device: "+connected+"\n");
        description.append("Iridium in Session Index: "+iridiumSessionIndex+"\n");
        description.append("Num Msgs Inbox: "+inboxCount+"\n");
        description.append("Num Msgs Outbox: "+outboxCount+"\n");
        description.append("Msgs Queued at Iridium: "+queuedAtIridium+"\n");
        description.append("Minutes in session: "+minutesInSession+"\n");
        description.append("Minutes left in session: "+minutesLeftInSession+"\n");
        description.append("Minutes since last session: "+minutesSinceLastSession+"\n");
        description.append("Outbox Msgs sent total: "+outboxSentTotal+"\n");                          
          
        return description.toString();
    }
    
    
    public static void sendMessage(String message, boolean interrupt) {
        
        try {
            // A send needs both a running service and no reply still awaited; interrupt sends
            // leave canSend true, so they never block the next send.
            if (LongRunningService.isRunning() && canSend) {
                
                lastSent = message;
                
                if (!interrupt) {
                    canSend = false;
                }
                
                
                LongRunningService.writeData(message.getBytes());
                LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag, "Send BriarTek Msg - "+message, UserLog.LEVEL_TWO);
            }
            
            else {
                // Sends blocked by a pending reply are dropped without a log entry; only the case
                // of the service not running is logged.
                if (!canSend) {
                    return;
                }
                
                LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag, "BriarTek Msg Not Sent "+message, UserLog.LEVEL_TWO);                
            }
        }
           
        catch (Exception ex) {
            // Restores the gate after a failed write, so a single write failure does not block all
            // later sends.
            canSend = true;
            ex.printStackTrace();
        }
    }
    
    public static void setCommandPending(boolean pending) {
        commandPending = pending;
    }
    
    /**
     * Always a non-interrupt send, so each command waits for a reply before the next is written.
     */
    public static void sendCommand(String command) {
        sendMessage(command, false);
    }
    
    
    
    public static void setQueueCheckPending(boolean pending) {
        queueCheckPending = pending;
    }
    
    public static boolean getQueueCheckPending() {
        return queueCheckPending;
    }
    
    public static boolean getCommandPending() {
        return commandPending;
    }
    
    public void onReceived(String data) {

        
        //a reply was received, so sending is allowed again
        canSend = true;
        
        // canSend is already reset above, so even a null reply unblocks sending.
        if (data == null) { 
            return;
        }
        
        if (app.getConfig().isLogEnabled(LogLevel2.VERBOSE))
            Logger2.info(logTag, "BT_InputStream received: " + (data!=null?data:""));
        
        LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag, "BT_InputStream received: " + (data!=null?data:""), UserLog.LEVEL_TWO);
        
        if (data.equalsIgnoreCase("OK")) {
            
            String nextCommand = statusQueryHold;
            
            //when last sent is inbox list, or inbox ack then send inbox next
            //when last sent is IRDCheck then send status
            if (lastSent.equals(BriarTekComm.mailboxListCommand) || lastSent.equals(mailboxAckCommand)) 
                nextCommand = mailboxNextCommand;
            else if (lastSent.equals(irdCheckCommand))
                nextCommand = statusQuery;
            
            // Only an OK to a list, ack or check command gets a follow-up here. Example: lastSent
            // equal to mailboxListCommand sends mailboxNextCommand; lastSent equal to
            // irdCheckCommand sends statusQuery.
            if (lastSent.equals(mailboxListCommand) || lastSent.equals(mailboxAckCommand) || lastSent.equals(irdCheckCommand)) 
                sendCommand(nextCommand);
            
            else if (lastSent.contains("agis:opr") || lastSent.contains("agis:trk")) {
                sentCount++;

                // Example: outboxCount 2 and sentCount now 2 after an agis:opr send gives 0, so
                // listening is enabled. With sentCount 3 and outboxCount 1 instead,
                // outboxSentTotal grows by 2.
                if (lastSent.contains("agis:opr") && (sentCount - outboxCount) == 0) {
                    LongRunningService.listenEnabled = true;
                }
                
                else {
                    if (sentCount - outboxCount > 0) {
                        outboxSentTotal += (sentCount - outboxCount);
                    }
                }
                    // Resetting to outboxCount makes the next OK count relative to the current
                    // outbox size.
                    sentCount = outboxCount;
            }
            
            
        }
        
        else if (data.contains("Error") || data.contains("ERROR")) {
            //after an error while reading the inbox with messages left, list the inbox again;
            //otherwise query the status
            
            String nextCommand = statusQueryHold;

            // Example: lastSent is mailboxNextCommand and inboxCount is 3, so the inbox is listed
            // again; with inboxCount 0 the status query is sent instead.
            if ((lastSent.equals(BriarTekComm.mailboxNextCommand) || lastSent.equals(BriarTekComm.mailboxAckCommand)) && inboxCount > 0)
                nextCommand = mailboxListCommand;

            sendCommand(nextCommand);
            
        }
            
        
        else {
            
        //if the message coming back is not a confirmation message
        //parse out the message information coming back from the iridium device    
            
        String[] fields = data.split(",");                
        
       
        // Every reply type handled below needs more than six fields; a shorter line is ignored.
        if (fields != null && fields.length > 6) {
            
            if (fields[0].contains(mailboxTag)) {
                
                try {
                int previousOutboxCount = outboxCount;
                // A non-numeric field lands in the empty catch, which skips the rest of the
                // mailbox handling, including the inbox check.
                outboxCount = Integer.parseInt(fields[6]);

                if (getCommandPending()) {
                    
                    setCommandPending(false);
                    
                }
                
                // A pending queue check is only resolved when the last status reported session
                // index 0.
                if (getQueueCheckPending() && iridiumSessionIndex == 0) {
                    setQueueCheckPending(false);

                if (app.getConfig().isLogEnabled(LogLevel2.VERBOSE))
                    Logger2.info(logTag, "Msgs Queued Last Time: " +  previousOutboxCount + " This time: " + fields[6]);
                
                // Example: previous count 2 and new count 3 sends the erase command; a previous
                // count of 0 never does.
                if (previousOutboxCount > 0 && previousOutboxCount <= outboxCount) {

                        sendCommand(mailboxEraseCommand);
                        // The original also handed a session id to an object no file of the program
                        // declares (groups.SessionManager, setActiveSession); that call is left out.                        

                                                }
                
                    setCommandPending(true);  
                    sendCommand(statusQueryHold);
                    
                }

                
            // Field 3 is read as the inbox message count; any positive value triggers a mailbox
            // listing.
            int inboxMessagesCount = Integer.parseInt(fields[3]);
            if (inboxMessagesCount > 0) {
                sendCommand(mailboxListCommand);
            }
                
                }
                catch (Exception e) {
                    
                }
        }
            
            else if (fields[0].contains(inboxTag) && fields.length > 17) {

            // The message body is field 17, so an $INBOX line needs at least 18 fields to be
            // handled.
            String newMessage = fields[17];
            
            //update inbox message count
            try {
            // Example: fields 2 and 3 holding 5 and 2 set inboxCount to 3.
            inboxCount = Integer.parseInt(fields[2])-Integer.parseInt(fields[3]);
            }
            catch (NumberFormatException e) {
                //count is left unchanged
            }
            
            //if the message exists and has the appropriate prefix, add it 
            //to the long running service for processing
            if (newMessage!=null&&newMessage.startsWith("agis:")) {
                
                // Only bodies starting with "agis:" are queued and acknowledged; other messages
                // get no ack.
                LongRunningService.queueStringMessage(newMessage);
                
                if (app.getConfig().isLogEnabled(LogLevel2.VERBOSE))
                    Logger2.info(logTag, "Queue msg = " + newMessage);

                LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag, "Queue msg = " + newMessage, UserLog.LEVEL_TWO);                    
                
                //acknowledge the message
                sendCommand(mailboxAckCommand);
            }

            }
            
            else if (fields[0].contains(statusTag) && fields.length > 25) {

            //set all values to report if it is requested
            iridiumSessionIndex = Integer.parseInt(fields[15]);
            // These parses are outside any try, so a non-numeric field propagates
            // NumberFormatException to the caller of onReceived.
            minutesInSession = Integer.parseInt(fields[19]);
            minutesLeftInSession = Integer.parseInt(fields[18]);
            minutesSinceLastSession = Integer.parseInt(fields[20]);
            queuedAtIridium = Integer.parseInt(fields[25]);
            
            LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag, "Iridium in session = " + iridiumSessionIndex, UserLog.LEVEL_TWO);                    
            
            // Session index 2 turns listening off; an OK to an agis:opr send that matches
            // outboxCount turns it back on.
            if (iridiumSessionIndex == 2) {
                LongRunningService.listenEnabled = false;
            }
            }
            
        }
        
        }
        
    }
}
