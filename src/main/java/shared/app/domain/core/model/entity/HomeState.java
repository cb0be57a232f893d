package shared.app.domain.core.model.entity;

/**
 * The home state the application holds; the application only hands it out through
 * getHomeState, so it has no members yet.
 */
public class HomeState {
}
