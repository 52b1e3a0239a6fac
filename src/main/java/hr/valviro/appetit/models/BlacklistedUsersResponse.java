package hr.valviro.appetit.models;

/**
 * Answer of the blacklist calls. The app reads nothing from it.
 */
public class BlacklistedUsersResponse {
}
