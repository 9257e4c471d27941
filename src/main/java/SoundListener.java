import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The one listener GameView adds to every player it creates: when a sound ends, GameView lets
 * the next sound play at once.
 */
public final class SoundListener implements PlayerListener {

	public void playerUpdate(Player player, String event, Object data) {
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			GameView.soundEnded(player);
		}
	}
}
