package shared.app.domain.core.model.link;

/**
 * The link broker the application holds beside its connection manager; the application only
 * hands it out through getLinkBroker, so it has no members yet.
 */
public class LinkBroker {
}
