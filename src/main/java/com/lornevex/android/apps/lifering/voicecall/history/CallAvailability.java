package com.lornevex.android.apps.lifering.voicecall.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Who of a past call can be called back now: the available and the unavailable candidates, each
 * with its number (uid) and display label.
 */
public final class CallAvailability {

    /** Looks up a display name for a uid; an empty or null answer falls back to the uid. */
    public interface NameResolver {
        String resolveName(String contactId);
    }

    public static final class Candidate {
        private final String number;
        private final String label;

        public Candidate(String number, String label) {
            this.number = number == null ? "" : number;
            this.label = label == null || label.trim().isEmpty() ? this.number : label.trim();
        }

        public String getNumber() {
            return number;
        }

        public String getLabel() {
            return label;
        }
    }

    private final List<Candidate> available;
    private final List<Candidate> unavailable;

    /**
     * Sorts the people of a past call (the peer of a direct call, the participants of a group
     * call; not the local user) into available, those the resolver finds online (a non-null
     * name), at most maxAvailable, and unavailable, everyone else.
     */
    public static CallAvailability build(CallRecord record, String localUser, NameResolver resolver, int maxAvailable) {
        List<Candidate> available = new ArrayList<>();
        List<Candidate> unavailable = new ArrayList<>();
        if (record == null) {
            return new CallAvailability(available, unavailable);
        }
        String self = localUser == null ? "" : localUser.trim();
        List<String> seen = new ArrayList<>();
        List<CallRecord.Participant> people = new ArrayList<>(record.getParticipants());
        if (people.isEmpty() && !record.getPeerId().trim().isEmpty()) {
            people.add(new CallRecord.Participant(record.getPeerId(), "", ""));
        }
        for (CallRecord.Participant p : people) {
            String key = p.getKey();
            if (key.isEmpty() || key.equalsIgnoreCase(self) || seen.contains(key.toLowerCase())) {
                continue;
            }
            seen.add(key.toLowerCase());
            String online = resolver == null ? null : resolver.resolveName(key);
            String label = p.getName().isEmpty() ? online : p.getName();
            if (online != null && available.size() < maxAvailable) {
                available.add(new Candidate(key, label));
            } else {
                unavailable.add(new Candidate(key, label));
            }
        }
        return new CallAvailability(available, unavailable);
    }

    CallAvailability(List<Candidate> available, List<Candidate> unavailable) {
        this.available = Collections.unmodifiableList(new ArrayList<>(available == null ? Collections.<Candidate>emptyList() : available));
        this.unavailable = Collections.unmodifiableList(new ArrayList<>(unavailable == null ? Collections.<Candidate>emptyList() : unavailable));
    }

    public List<Candidate> getAvailable() {
        return available;
    }

    public List<Candidate> getUnavailable() {
        return unavailable;
    }

    public int getAvailableCount() {
        return available.size();
    }

    public int getTotalCount() {
        return available.size() + unavailable.size();
    }
}
