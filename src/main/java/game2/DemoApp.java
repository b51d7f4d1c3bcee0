/*
 * Puts a demo limit in front of a game. The first startApp hands control to a DemoTimer thread,
 * which reads a stored play count and shows a prompt form. Only after the player picks "Spielen"
 * does a chain of timers call startApp again to resume the game. A mode-4 timer then sleeps for
 * the demo time, pauses the game and shows the expired prompt. The MIDlet and its timers share
 * timer, state and the static game.
 */
package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unity.Bundlet;

public abstract class DemoApp extends Bundlet {
	/**
	 * Runs one step of the demo flow, chosen by mode: 0 loads the count and prompts, 2 opens the
	 * purchase link and exits, 3 starts a mode-4 timer and resumes the game, and 4 waits out the
	 * demo time. The same object also listens to the commands of the forms it shows.
	 */
	class DemoTimer extends Thread implements CommandListener {
		public Displayable previous; // Anzeige vor dem Pausieren der Demo

		public int mode;
		private int playCount;
		private boolean paused;

		private final DemoApp owner;

		public DemoTimer(int mode) {
			this.owner = DemoApp.this;
			this.mode = mode;
		}

		private int maxPlays() {
			return 3;
		}

		private int demoDurationMs() {
			return 180000; // 3 Minuten
		}

		private char placeholder() {
			return 0x23; // '#' als Platzhalter für die Anzahl im Hinweistext
		}

		public void showPrompt() {
			switch ( mode ) {

				case 0: {

					String prompt = "Mit dieser Demoversion k\u00f6nnen Sie 3 Spiele f\u00fcr jeweils 3 Minuten spielen. Um das komplette Spiel freizuschalten,folgen Sie den Anweisungen am Ende des Spiels.";
					// Clamped at zero, so a stored count above maxPlays never yields a negative
					// number.
					int remaining = ( maxPlays() - playCount );
					if ( remaining < 0 ) {
						remaining = 0;
					}

					// The placeholder character is replaced only for one-digit counts, e.g.
					// remaining 2 gives '2'; a longer value leaves the text unchanged.
					char[] buf = String.valueOf( remaining ).toCharArray();
					if ( buf.length == 1 ) // nur eine einstellige Anzahl einsetzen
					{
						prompt = prompt.replace( placeholder(), buf[0] );
					}

					showForm( "Demo", prompt, "Spielen", "Ende" );

					break;
				}
				case 1: {
					showForm( "Abgelaufen", "Die Laufzeit ihrer Demoversion ist abgelaufen. Um die Vollversion des Spiel zu kaufen, klicken Sie auf \"Kaufen\".", "Ende", null );

					break;
				}
				case 2: {
					showForm( "Abgelaufen", "Die Laufzeit ihrer Demoversion ist abgelaufen. Um die Vollversion des Spiel zu kaufen, klicken Sie auf \"Kaufen\".", "Kaufen", "Ende" );

					break;
				}
				case 3: {
					showForm( "Demo", "Bitte warten...", null, null );

					break;
				}
			}
		}

		public void run() {
			switch ( mode ) {
				case 0:

					previous = null;

					loadPlayCount();

					// Three or more recorded plays switch straight to the expired prompt with
					// Kaufen and Ende.
					if ( playCount >= maxPlays() ) {

						mode = 2;
					}
					showPrompt();
					break;
				case 2:

					try {

						if ( !openPurchaseUrl() ) {

							return;
						}
					}
					catch ( Throwable t ) {
					}
					exitApp();
					// fall through
				case 4:
					// paused tells exitApp that it must call destroyApp. The sleep blocks only
					// this thread, so the game keeps running until the time is up; then it is
					// paused and the expired prompt replaces it.
					paused = true;
					try {

						Thread.sleep( demoDurationMs() );
						mode = 2;
						previous = getDisplay( owner ).getCurrent();
						owner.pauseApp();

					}
					catch ( Throwable t ) {
					}

					mode = 2;
					showPrompt();

					break;
				case 3:

					// The mode-4 timer is stored before startApp runs. startApp then sees mode 4
					// and resumes the game instead of showing a prompt again.
					owner.timer = owner.new DemoTimer( 4 );
					owner.timer.start();

					try {

						owner.startApp();

					}
					catch ( Throwable t ) {
					}
					break;
			}
		}

		private void loadPlayCount() {
			RecordStore rs = null;
			DataInputStream din = null;
			try {
				rs = RecordStore.openRecordStore( "UN_Luxor", false );

				// Any failure, such as a missing store on first launch, leaves playCount at 0.
				byte[] data = rs.getRecord( 1 );
				din = new DataInputStream( new ByteArrayInputStream( data ) );
				playCount = din.readInt();
			}

			catch ( Exception ignore ) {
			} finally {
				if ( din != null ) {
					try {

						din.close();
					} catch ( IOException ignore ) {
					}
				}
				if ( rs != null ) {
					try {

						rs.closeRecordStore();
					} catch ( RecordStoreException ignore ) {
					}
				}
			}
		}

		private void savePlayCount() {
			RecordStore rs = null;
			DataOutputStream dout = null;
			ByteArrayOutputStream bout = null;
			try {
				bout = new ByteArrayOutputStream();
				dout = new DataOutputStream( bout );

				dout.writeInt( playCount );
				rs = RecordStore.openRecordStore( "UN_Luxor", true );
				byte[] data = bout.toByteArray();

				// A new store gets the value through addRecord, which gives the first record id 1,
				// so later setRecord and loadPlayCount find it at id 1.
				if ( rs.getNumRecords() > 0 ) {

					rs.setRecord( 1, data, 0, data.length );
				} else {

					rs.addRecord( data, 0, data.length );

				}
			}

			catch ( Exception ignore ) {
			} finally {
				if ( bout != null ) {
					try {

						bout.close();

						dout.close();
					} catch ( IOException ignore ) {
					}
				}
				if ( rs != null ) {
					try {

						rs.closeRecordStore();
					} catch ( RecordStoreException ignore ) {
					}
				}
			}
		}

		public void showForm(String title, String prompt, String leftCmd, String rightCmd) {
			Form form = new Form( title );
			form.append( prompt );
			if ( leftCmd != null ) {

				form.addCommand( new Command( leftCmd, Command.OK, 1 ) );
			}
			if ( rightCmd != null ) {

				form.addCommand( new Command( rightCmd, Command.CANCEL, 2 ) );
			}

			getDisplay( owner ).setCurrent( form );
			form.setCommandListener( this ); // neuer CommandListener wird gesetzt
		}

		// Implementierung der commandListener aktion bei callBack für buttons

		public void commandAction(Command cmd, Displayable d) {
			// Labels are matched as text, so they must equal those passed to showForm. Spielen
			// increments and saves the count on this timer, which is the mode-0 one that loaded
			// it. Kaufen opens the link, and every other label just exits.
			if ( cmd.getLabel().equals( "Spielen" ) ) {

				owner.timer = owner.new DemoTimer( 3 ); // zeigt "Bitte warten..." und startet das Spiel

				owner.timer.showPrompt();

				owner.timer.start();

				++playCount;
				savePlayCount();

				return;
			}
			if ( cmd.getLabel().equals( "Kaufen" ) ) {

				try {

					openPurchaseUrl();
				}
				catch ( Exception ign ) {
				}
			}
			exitApp();
		}

		private void exitApp() {
			try {
				// destroyApp is called only after a mode-4 timer set paused, and destroyApp itself
				// does nothing unless the game reached state 2.
				if ( paused ) {

					owner.destroyApp( true );
				}
				owner.notifyDestroyed();
			}
			catch ( Throwable t ) {
			}
		}

		private boolean openPurchaseUrl() throws Exception {
			// A missing property makes trim throw, so callers catch it; otherwise the method
			// always returns true.
			String url = owner.getAppProperty( "UN_Luxor_URL" ).trim();
			owner.platformRequest( url );
			return true;
		}
	}

	private static Game game = null;

	private static DemoApp instance;

	public DemoTimer timer;
	public static Displayable screen = null;

	public int state; // 0 = nicht gestartet, 1 = startet, 2 = läuft

	/**
	 * Konstruktor
	 */
	public DemoApp(Game game) {
		instance = this;
		DemoApp.game = game;

		getDisplay( this ).setCurrent( screen = game );
	}

	/**
	 * Funktion, welche bei der Zerstörung gestartet wird
	 * 
	 * @param unconditional
	 *            true/false
	 */
	public void destroyApp(boolean unconditional) {
		if ( state < 2 ) {
			return;
		}

		game.shutdown( true );
	}

	/** Pausiert das Spiel, sobald es läuft. **/
	public void pauseApp() {
		if ( state < 2 ) {
			return;
		}

		game.onPause();
	}

	/**
	 * Startet zunächst den Demo-Ablauf, danach das Spiel.
	 */
	public void startApp() {
		if ( timer == null ) {
			timer = new DemoTimer( 0 ); // Modus 0: Demo-Hinweis anzeigen

			timer.start();
			return;
		}
		// Until a mode-4 timer exists, each start only shows the current timer's prompt again.
		if ( timer.mode < 4 ) {

			timer.showPrompt();
			return;
		}

		// State 1 means a start is in progress, so a second call returns without resuming the game
		// twice.
		if ( ( state > 0 )
				&& ( state < 2 ) ) {
			return;

		}

		state = 1;

		if ( screen != null ) {
			getDisplay( this ).setCurrent( screen );
		}

		game.onResume();
		state = 2;
	}

	public static Game getView() {
		return game;
	}

	public static DemoApp getInstance() {
		return instance;
	}
}
