// Stand-in for the LayaAir engine's host-callback interface, not served by any registry. The host
// (demo.RuntimeProxy) implements it; the stand-in engine calls none of its members.
package layaair.game.IMarket;

public interface IPluginRuntimeProxy {
}
