/* Stand-in for AuthMe's API, not the real sign-in service: a player counts as logged in after the console verb login. */
package fr.xephi.authme.api.v3;

import java.util.HashSet;
import java.util.Set;
import org.bukkit.entity.Player;

public class AuthMeApi {
    private static final AuthMeApi INSTANCE = new AuthMeApi();
    /** Each join makes a new Player, so a player who leaves is logged out. */
    private final Set<Player> loggedIn = new HashSet<>();

    public static AuthMeApi getInstance() { return INSTANCE; }

    public boolean isAuthenticated(Player player) { return loggedIn.contains(player); }

    public void login(Player player) { loggedIn.add(player); }
}
