// Stand-in for the LayaAir engine's runtime configuration (layaair.game.config), not served by any registry.
package layaair.game.config;

public class config {
    private static final config INSTANCE = new config();

    public boolean m_bCheckNetwork = true;

    public static config GetInstance() {
        return INSTANCE;
    }
}
