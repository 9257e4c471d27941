import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The one listener GameView adds to every player it creates.
 */
public final class SoundListener implements PlayerListener {

	public void playerUpdate(Player player, String event, Object data) {
	}
}
