package app.protocol.message;

/**
 * A map page's request for a geodata grant. The page sends "uiAction,geodataGrant,request,ID";
 * the ID names the request, and the grant that answers it carries the same ID back.
 */
public class GrantRequest
{
    private final String requestId;

    private GrantRequest(String requestId)
    {
        this.requestId = requestId;
    }

    /** The request of a page payload, or null when the payload names none. */
    public static GrantRequest parse(String payload)
    {
        if (payload == null || payload.trim().length() == 0) return null;
        return new GrantRequest(payload.trim());
    }

    public String getRequestId()
    {
        return requestId;
    }
}
