/*
 * Keeps two bounded in-memory lists for the app: received alerts held as AlertEntry items, and
 * records of sent alerts as NamedRef wrappers whose target carries the alert. deliverAlert either
 * acknowledges a matching pending alert by broadcast or stores the incoming one through
 * addAlertItem, and markResponded and cancel update or remove entries afterwards. Each list is
 * guarded by synchronizing on the list object itself, and getRecords hands out that same list so
 * callers can lock it too. Changes to the records are announced with the command-list-updated
 * broadcast, and record removal after a cancel runs on a background thread after a fixed delay.
 */
package app.messages;

import android.content.Intent;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * "Alert" item lookup table.
 * 
 * <p>
 * In-memory store for alerts received from end users and for the records of
 * alerts sent out, keeping track of their response state.
 *    
 */
public class AlertBook
{
	private static final String 	TAG					= AppConstants.appTag;
	private static final String 	CLASS_NAME			= AlertBook.class.getSimpleName();

	/**
	 * Held received alerts; addAlertItem keeps at most 20 by evicting the oldest at index 0, and
	 * the list also serves as its own lock.
	 */
	private ArrayList<AlertEntry> 	        alertItems        = new ArrayList<AlertEntry>(20);
	/**
	 * Sent-alert records, capped at 20 the same way by addAlertRecord; other code reaches this
	 * live list through getRecords and getEntries.
	 */
	private ArrayList<NamedRef>	            records           = new ArrayList<NamedRef>();
	/**
	 * Counter behind nextSequence; the first call returns 171.
	 */
	private int                             sequence          = 170;
	
	/**
	 * Removes, on a new thread, every record whose source compares == to the alert's and whose
	 * alert text is equal, then broadcasts again; any exception, interruption included, ends the
	 * thread silently.
	 */
	private void removeRecordsDelayed(final AlertEntry alert)
	{
	    new Thread() 
	    {
	        public void run()
	        {
	            try
	            {
	                // Sent before the wait so listeners refresh at once, and again after the
	                // removal.
	                LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_COMMAND_LIST_UPDATED"));
	                Thread.sleep(1750);
	                // Removal happens about 10 s after the call.
	                Thread.sleep(8250);
	                synchronized (records)
	                {
                        for (Iterator<NamedRef> itr = records.iterator(); itr != null && itr.hasNext();)
                        {
                            NamedRef rec = itr.next();
                            if (rec != null && rec.target.getSource() == alert.getSource() && rec.target.getAlertText().equals(alert.getAlertText()))
                            {
                                itr.remove();
                            }
                        }                                           
                        LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_COMMAND_LIST_UPDATED"));
	                }
	            }
	            catch (Exception ex) {}
	        }
	    }.start();
	}
	
	/**
	 * Starts from hour*60 + minute + second of the app clock, e.g. 10:05:30 gives 600 + 5 + 30 =
	 * 635, then steps past any value already used as a record sequence.
	 */
	public int nextFreeMinuteSlot()
	{
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(LifeRingApplication.getInstance().getCurrentTime());
	    int seq = (cal.get(Calendar.HOUR_OF_DAY)*60) + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND);
        ArrayList<NamedRef> list = LifeRingApplication.getInstance().getAlertBook().getRecords();
        if (list != null)
        synchronized (list)
        {
            boolean found;
            while (true)
            {
                found = false;
                for (NamedRef itr : list)
                {
                    if (itr != null && itr.target.getSequence() == seq)
                    {
                        found = true;
                        break;
                    }                
                }
                if (found == false)
                {
                    break;
                }
                // Adding 1441 moves past the largest possible base value, so the result never
                // coincides with another starting value; at 635 the next candidates are 2076, then
                // 3517.
                seq += 1441;
            }
        }
        return seq;
	}

	public AlertEntry getItem(int id)
	{
		// Index is a list position, not an alert sequence; anything out of range gives null.
		if (id >= 0 && id < alertItems.size() && !alertItems.isEmpty())
		{
			return alertItems.get(id);
		}

		return null;
	}

	/**
	 * A hit needs an equal sequence and an equal, non-null target name; a null alertPhone never
	 * matches, and only the first hit is returned.
	 */
	public AlertEntry findAlertItem(int alertNumber, String alertPhone)
	{
		synchronized (alertItems)
		{
			for (AlertEntry itr : alertItems)
			{
				Log.d(TAG, String.format("%s - getAlertItem not found - entry alert number [%d] vs. alert number [%d] - entry alert phone [%s] vs. alert phone [%s]", 
				        CLASS_NAME, itr.getSequence(), alertNumber, itr.getTargetName(), alertPhone));
				if (itr.getSequence() == alertNumber)
				{
					if (itr.getTargetName() != null && alertPhone != null && itr.getTargetName().equals(alertPhone))
						return itr;
				}
			}
			return null;
		}
	}
	
	/**
	 * On a duplicate by sequence and target name, a loaded held entry is returned instead of the
	 * argument; an unloaded one is left in place, nothing is added, and the argument is returned.
	 */
	public AlertEntry addAlertItem(AlertEntry alertItem)
	{
		if (alertItem != null)
		{
			synchronized (alertItems)
			{
				AlertEntry entry = findAlertItem(alertItem.getSequence(), alertItem.getTargetName());
				if (entry == null) 
				{
					// Evicts the oldest entry so the list stays at 20.
					if (alertItems.size() >= 20)
					{
						alertItems.remove(0);
					}
					alertItems.add(alertItem);
				}
				else if (entry.isLoaded())
				{
	                return entry;
				}
			}
		}
		else
		{
			Log.e(TAG, String.format("%s - Error adding alert item entry to alert book - alertItem was null", CLASS_NAME));
		}
		return alertItem;
	}
	
	/**
	 * Drops the held alert with the same sequence and target name as the cancel, and removes its
	 * records after the delay removeRecordsDelayed keeps.
	 */
	public void cancel(AlertEntry alert)
	{
		if (alert == null) return;
		synchronized (alertItems)
		{
			AlertEntry held = findAlertItem(alert.getSequence(), alert.getTargetName());
			if (held != null) alertItems.remove(held);
		}
		removeRecordsDelayed(alert);
	}

	/**
	 * Stores the record unless one with the same sequence and target name already has an equal
	 * payload; the argument is returned either way.
	 */
	public NamedRef addAlertRecord(NamedRef alertItem)
	{
		if (alertItem != null)
		{
			synchronized (records)
			{
			    NamedRef entry = findRecord(alertItem.target.getSequence(), alertItem.target.getTargetName());
                // A second record for the same alert and target is kept when its payload differs,
                // so one alert can have several records.
                if (entry == null || !entry.target.getPayload().equals(alertItem.target.getPayload())) 
			    {
                    if (records.size() >= 20)
                    {
                        records.remove(0);
                    }
                    records.add(alertItem);
			    }
			}
		}
		else
		{
			Log.e(TAG, String.format("%s - Error adding alert item entry to alert book - alertItem was null", CLASS_NAME));
		}
		return alertItem;
	}

    /**
     * Only the first record with the same sequence and sent to the replying unit is updated. A "CANCEL" payload
     * schedules delayed removal instead of broadcasting here, because the removal thread
     * broadcasts itself.
     */
    public void markResponded(AlertEntry alert, String response)
    {
        // If nothing matches, entry still holds the last record visited but removeOnComplete stays
        // false, so only the broadcast follows; exceptions, such as an alert without a sender, are
        // swallowed.
        synchronized (records)
        {        
            boolean removeOnComplete = false;
            NamedRef entry = null;
            try
            {
                for (Iterator<NamedRef> itr = records.iterator(); itr != null && itr.hasNext();)
                {
                    entry = itr.next();
                    if (entry != null && entry.target.getSequence() == alert.getSequence() && entry.target.getTargetName().equals(alert.getCommand().getSender().getValue()))
                    {
                        entry.name = "Responded";
                        entry.target.setTarget(response);
                        if (entry.target.getPayload().equals("CANCEL")) removeOnComplete = true;
                        break;
                    }
                }
                if (entry != null && removeOnComplete)
                {
                    removeRecordsDelayed(entry.target);
                    return;
                }
                LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_COMMAND_LIST_UPDATED"));
            }
            catch (Exception ex) {}
        }
        
    }

	/**
	 * Returns the live list, not a copy; callers that iterate it should synchronize on it as
	 * nextFreeMinuteSlot does.
	 */
	public ArrayList<NamedRef> getRecords()
    {
        return records;
    }

    /**
     * Same matching rules as findAlertItem, applied to each record's target.
     */
    public NamedRef findRecord(int alertNumber, String alertPhone)
    {
        synchronized (records)
        {
            for (NamedRef itr : records)
            {
                Log.d(TAG, String.format("%s - getAlertItem not found - entry alert number [%d] vs. alert number [%d] - entry alert phone [%s] vs. alert phone [%s]", 
                        CLASS_NAME, itr.target.getSequence(), alertNumber, itr.target.getTargetName(), alertPhone));
                if (itr.target.getSequence() == alertNumber)
                {
                    if (itr.target.getTargetName() != null && alertPhone != null && itr.target.getTargetName().equals(alertPhone))
                        return itr;
                }
            }
            return null;
        }
    }

    /**
     * If the app instance or its launch intent cannot be fetched, the alert is dropped without
     * being stored.
     */
    public void deliverAlert(final AlertEntry alert)
    {
        Iterator<AlertEntry> itr;
        Intent intent;
        try
        {
            itr = alertItems.iterator();
            intent = LifeRingApplication.getInstance().getLaunchIntent();
        }
        catch (Exception ex)
        {
            return;
        }
        // acknowledge a matching pending alert; otherwise store it as newly received
        try
        {
            synchronized (alertItems)
            {
            itr = alertItems.iterator();
            while (itr != null && itr.hasNext())
            {
                AlertEntry entry = itr.next();
                if (entry != null)
                {
                    if (!entry.isLoaded())
                    {
                        // An entry whose text equals the launch intent's alertText extra is
                        // skipped, so it is neither acknowledged nor removed here.
                        if (intent == null || intent.getStringExtra("alertText") == null || !intent.getStringExtra("alertText").trim().equals(entry.getAlertText().trim())) 
                        {
                            if (entry.getTargetName().trim().equals(alert.getTargetName().trim()) && entry.getAlertText().trim().equals(alert.getAlertText().trim()))
                            {
                                // The acknowledgement carries the incoming alert's fields, with
                                // "ACK" as the response command.
                                Intent ordercompleted = new Intent("com.lornevex.android.private.ACTION_ORDER_COMPLETED");
                                ordercompleted.putExtra("subCommand", alert.getPayload());
                                ordercompleted.putExtra("respCommand", "ACK");
                                ordercompleted.putExtra("refNum", alert.getRefNum());
                                ordercompleted.putExtra("phone", alert.getTargetName());
                                ordercompleted.putExtra("alertNumber", alert.getSequence());
                                ordercompleted.putExtra("alertText", alert.getAlertText());
                                ordercompleted.putExtra("voiceAlert", alert.getMode());
                                LifeRingApplication.getInstance().sendBroadcast(ordercompleted);
                                // Removing through the iterator keeps the loop valid, and
                                // returning means an acknowledged alert is not stored as received.
                                itr.remove();
                                return;
                            }
                        }
                    }
                }
            }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            // Reached when no pending entry matched; addAlertItem may keep an existing duplicate
            // instead.
            LifeRingApplication.getInstance().getAlertBook().addAlertItem(alert);
            LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ALERT_RECEIVED"));
        }
        catch (Exception ex) {}        
    }

	/** The fire-support screen numbers its alerts by the next free minute slot. */
	public int getId()
	{
	    return nextFreeMinuteSlot();
	}

	public ArrayList<NamedRef> getEntries()
	{
	    return getRecords();
	}

	public int nextSequence()
	{
	    return ++sequence;
	}

	/**
	 * Gives 0 for an empty list.
	 */
	public int getItemCount()
	{
		if (alertItems != null && !alertItems.isEmpty())
		{
			return alertItems.size();
		}

		return 0;
	}

	// resends records still marked "Sent" after more than a minute
	public void resendStaleSent()
	{
	    try
	    {
            // Stale records stay in the list, so each call resends them again until their name or
            // timestamp changes.
            synchronized (records)
            {
            for (Iterator<NamedRef> itr = records.iterator(); itr != null && itr.hasNext();)
            {
                NamedRef rec = itr.next();
                if (rec != null && rec.name == "Sent" && (LifeRingApplication.getInstance().getCurrentTime() - rec.target.getTimestamp()) > 60000)
                {
                    LifeRingApplication.getInstance().getMessageProcessor().sendAlert("TALERT", rec.target, false);
                }
            }	        
            }
	    }
	    catch (Exception ex) {}
	}

}
