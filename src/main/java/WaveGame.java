/*
 * Runs a menu-driven MIDlet. startApp loads a language table, a market client, a move set, images,
 * the saved score and alias, and the option flags, then builds five shared commands and opens the
 * splash screen. Navigation is a state machine keyed on the static screenState: showScreen builds
 * a screen and records its id, and commandAction, onKey and handleMenuChoice read that id to
 * decide what an input means. Text comes from getText, which slices the language table through an
 * offset index; a failed lookup sets state 99, after which those three handlers only reach the
 * error form or exit. The high score, alias and option flags persist in three record stores, and
 * network steps run on a ProgressForm worker thread.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.io.File;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class WaveGame extends MIDlet implements CommandListener
{
	// Game canvas, commands and current screen
	private WaveScreen gameCanvas;
	/**
	 * Shared commands, compared by identity in commandAction: 0 is the BACK command used on most
	 * screens, 1 confirms the name and phone steps, 2 opens the level list from screen 6, and 4
	 * confirms the alias box and the screen 20 form.
	 */
	public Command commands[] = new Command[5];
	/**
	 * Id of the current screen, stored by showScreen after it builds each screen; it is -1 before
	 * the first screen. Once it is 99, the error state, showScreen never overwrites it.
	 */
	public static int screenState = -1;
	private List optionsList;
	
	// Option flags and language data
	public static byte options[] = {1, 1, 1};	// index 1 toggles the backlight
	/**
	 * True between showGameScreen and hideGameScreen; it decides whether the options, about and
	 * score screens return to the pause menu (1) or the main menu (0).
	 */
	private boolean inGame = false;
	/**
	 * Language table without its two-byte size header: byte 0 is the encoding, bytes 1 and 2 the
	 * little-endian entry count, then the offset pairs; null until loadLanguage succeeds.
	 */
	public static byte[] language;
	
	// Menu states
	private int highScore = 0;
	/**
	 * The last chosen rows of the main, level, pause and account menus; showScreen preselects them
	 * whenever it rebuilds those lists.
	 */
	private int menuIndex = 0;
	private int levelIndex = 0;
	private int pauseIndex = 0;
	private int counter = 0;
	private int optionIndex = 0;
	/**
	 * Set by main-menu choice 1 and cleared by choice 0; passed to the WaveScreen constructor, and
	 * while it is true screen 5 leaves out the tick line.
	 */
	private boolean resumeMode = false;
	
	// Text fields
	public TextBox nameBox;
	private TextField nameField;
	/**
	 * Name typed on screen 21, cut to 52 characters; it refills the field when Back returns from
	 * screen 18, and Back on screen 21 clears it.
	 */
	private String playerName;
	private String tempText;
	
	// Background worker
	ProgressForm worker;
	private Thread workerThread;
	/**
	 * Set by Back during a worker step (state 22); it is reset before a new step only when no
	 * worker thread exists or the last one has ended.
	 */
	public boolean cancelled = false;
	
	// Miscellaneous resources
	public MoveSet moveSet;
	public static ExtendedImage screenImage;
	private MarketClient marketClient;
	
	// Alias values
	public String alias = null;
	private String tempAlias = null;
	
	// Unlocked features, stored by PurchaseTask in "WaveFeatures"
	public byte[] features = new byte[9];
	
	/**
	 * Starts the application
	 */
	protected void startApp(){

		// The language must load first because every command label and menu string below comes
		// from getText, which reads the table without a null check; the device locale is tried,
		// then the en table.
		loadLanguage(System.getProperty("microedition.locale"));
		
		if (language == null)
			loadLanguage("en");
		
		if (language == null){
			showScreen(99);
			return;
		}
		
		// Any failure while building the market client, move set or canvas resources ends on the
		// error screen, before records or commands exist.
		try
		{
			marketClient = new MarketClient(this);
			moveSet = new MoveSet();
			WaveScreen.loadImages();
		}
		catch (Exception ex)
		{
			showScreen(99);
			return;
		}
		
		// Fills highScore and alias from their stores; missing stores are created empty and leave
		// 0 and null.
		loadRecords();
		
		try
		{
			// Opened without create, so on first run the open throws, the exception is swallowed
			// and the default flags stay in effect.
			RecordStore store = RecordStore.openRecordStore("Options", false);
			options = store.getRecord(1);
			store.closeRecordStore();
		}
		catch (Exception ex){}
		
		if (options[1] == 1)
			Light.setLightOn();

		commands[0] = new Command(getText(8), Command.BACK, 99);
		commands[1] = new Command(getText(52), Command.SCREEN, 1);
		commands[2] = new Command(getText(61), Command.SCREEN, 10);
		commands[3] = new Command(getText(54), Command.SCREEN, 20);
		commands[4] = new Command(getText(38), Command.SCREEN, 1);

		// One ProgressForm serves every network step; each step wraps it in a fresh Thread.
		worker = new ProgressForm(this);
		worker.setCommandListener(this);
		showScreen(3);
	}
	
	/**
	 * Called when the application is paused; does nothing
	 */
	protected void pauseApp(){}
	
	/**
	 * Destroys the application
	 * @param const boolean unconditional
	 */
	protected void destroyApp(boolean unconditional){
		notifyDestroyed();
	}
	
	/**
	 * Loads a melody from resources
	 * @param integer soundId
	 * @return A Melody object
	 */
	Melody loadSound(int soundId)
	{
		InputStream stream = null;
		try
		{
			String id = "resource:sounds/" + soundId + ".snd";
			stream = Connector.openInputStream(id);
			DataInputStream data = new DataInputStream(stream);
			// The header is a little-endian 16-bit count that is doubled, so the bytes 5,0 make
			// the loop below read 10 note bytes; the two bytes after it hold the little-endian
			// tempo.
			int numNotes = 2 * (data.readUnsignedByte() + (data.readUnsignedByte()<<8));
			int notes[] = new int[numNotes];
			int tempo = data.readUnsignedByte() + (data.readUnsignedByte()<<8);
			int i;
			for (i = 0; i < numNotes; ++i)
				notes[i] = data.readUnsignedByte();
			MelodyComposer composer = new MelodyComposer(notes, tempo);
			return composer.getMelody();
		} 
		catch (Exception ex)
		{ /* The sound could not be loaded */ }
		finally
		{
			try { if (stream != null) stream.close(); } catch (Exception ex) {}
		}
		// Any read or composer failure, a missing resource included, yields null, so callers get
		// no melody.
		return null;
	}
	
	/**
	 * Does nothing
	 * @param const String[] args
	 */
	public static void main(String[] args) {}
	
	/**
	 * Shows the game screen
	 */
	public void showGameScreen(){
		inGame = true;
		// A new WaveScreen is built on each call, with resumeMode passed to its constructor.
		gameCanvas = new WaveScreen(this, resumeMode);
		Display.getDisplay(this).setCurrent(gameCanvas);
	}
	
	/**
	 * Hides the game screen
	 */
	public void hideGameScreen(){
		inGame = false;
		// With the canvas dropped, code that reads gameCanvas (resuming from the pause menu, the
		// tick line on screen 5) may only run while inGame is true.
		gameCanvas = null;
	}
	
	/**
	 * Updates the highscore
	 * @param const int newHs
	 */
	public void updateHighScore(int newHs){
		
		// The value -1 is a reset request that forces the score to 0 and saves it, even though 0
		// is not higher. Any other value is saved only when it beats the current best, so an equal
		// score writes nothing.
		if (newHs > highScore || newHs == -1){
			
			if (newHs == -1)
				newHs = 0;
			
			highScore = newHs;
			saveRecords();
		}
	}
	
	/**
	 * Loads the game data, such as highscores and last known alias
	 */
	public void loadRecords(){
		RecordStore stScore = null;
		RecordStore stAlias = null;
		byte[] data1 = null;
		byte[] data2 = null;
		// Defaults are set first, so a failed open or read leaves 0 and null instead of earlier
		// values.
		highScore = 0;
		alias = null;

	      // Open or create the record stores
		try{
			// Opened with create, so both stores exist afterwards even on first run; only record 1
			// is used.
			stScore = RecordStore.openRecordStore("highscore", true);
			if (stScore.getNumRecords() == 0)
				data2 = null;
			else 
				data2 = stScore.getRecord(1);
			
			stAlias = RecordStore.openRecordStore("alias", true);
			if (stAlias.getNumRecords() == 0)
				data1 = null;
			else
				data1 = stAlias.getRecord(1);
		}catch (Exception ex){}
        
        // Close the record stores
        try{
        	// Closing has its own try, so a failed read still closes whatever was opened.
        	if (stScore != null)
        		stScore.closeRecordStore();
        	if (stAlias != null)
        		stAlias.closeRecordStore();
		}catch (Exception ex){}
        
        // Decoding runs after closing; null data gives a null alias and a score of 0.
        alias = decodeAlias(data1);
	    highScore = decodeScore(data2);
	}
	
	/**
	 * Decodes an alias string from a byte array
	 * @param byte[] data
	 * @return a string representation of data
	 */
	public String decodeAlias(byte[] data){
		
		// Empty or missing data gives null. Each character takes two bytes, high byte first, and
		// an odd trailing byte is dropped: 0x00,0x41,0x00,0x42 decodes to AB. Adding 256 and
		// taking mod 256 turns a signed byte into 0..255.
		if (data != null && data.length > 0){
			char[] chars = new char[data.length / 2];
			
			for (int i = 0; i < chars.length; i++)
				chars[i] = (char)((((data[2*i]+256)%256) << 8) | ((data[(2*i)+1]+256)%256));
			
			return new String(chars);
		}
		
		return null;
	}
	
	/**
	 * Encodes an alias string to a byte array
	 * @param const string alias
	 * @return a byte array representation of the string
	 */
	public byte[] encodeAlias(String alias){
		
		// Null encodes as an empty array, which decodeAlias turns back into null.
		if (alias == null)
    		return new byte[0];
		
		char[] chars = alias.toCharArray();
		byte[] data = new byte[chars.length * 2];
       	
    	for (int i = 0; i < chars.length; i++){
    		// One big-endian byte pair per character, the inverse of decodeAlias.
    		data[2*i] = (byte)((chars[i]>>8) & 0xFF);
       		data[2*i + 1] = (byte)(chars[i] & 0xFF);
       	}

    	return data;
	}
	
	/**
	 * Decodes a score integer from a byte array
	 * @param byte[] data
	 * @return an integer representation of data
	 */
	public int decodeScore(byte[] data){
		// Reads the bytes as an unsigned big-endian number; the extra 256 lifts a negative byte
		// into 0..255. For example 0,0,1,44 gives 1*256+44 = 300, and null gives 0.
		int score = 0;
		
		if (data != null){
			for (int i = 0; i < data.length; i++){
				score *= 256;
				if (data[i] < 0)
					score += 256;
				score += data[i];
			}
			return score;
		}
		
		return score;
	}
	
	/**
	 * Encodes a score integer to a byte array
	 * @param int score
	 * @return a byte array representation of the integer score
	 */
	public byte[] encodeScore(int score){
		
		// Always four bytes, most significant first, so decodeScore reverses it: 300 becomes
		// 0,0,1,44.
		byte[] data = new byte[4];
		
		for (int i = 3; i >= 0; i--){
			data[i] = (byte)(score & 0xFF);
			score = score >> 8;
		}

		return data;
	}
	
	/**
	 * Saves the game data, such as highscores and last known alias
	 */
	public void saveRecords(){
		byte[] data1 = null;
		
		if (alias != null)
			data1 = encodeAlias(alias);
		
		// The score record is written on every call, but the alias store only when an alias is
		// set, so a null alias never erases a stored one.
		byte[] data2 = encodeScore(highScore);
	
        RecordStore st = null;
        
        // One try covers both stores, so a failure while writing the score also skips the alias.
        try{
			st = RecordStore.openRecordStore("highscore", true);
			// The first save adds record 1; later saves overwrite it.
			if (st.getNumRecords() == 0)
				st.addRecord(data2, 0, data2.length);
			else 
				st.setRecord(1, data2, 0, data2.length);
			
			st.closeRecordStore();
			
			if (data1 == null)
				return;
			
			st = RecordStore.openRecordStore("alias", true);
			if (st.getNumRecords() == 0)
				st.addRecord(data1, 0, data1.length);
			else 
				st.setRecord(1, data1, 0, data1.length);
			
			st.closeRecordStore();

		}catch (Exception ex){}
	}
	
	/**
	 * Loads a language file (*.lng) from resources
	 * @param const string language code
	 */
	public static void loadLanguage(String language) {
		
		InputStream stream = null;
		try {
			// The resource name is built from the code, so en opens resource:language/en.lng.
			String path = "resource:language/" + language + ".lng";
			stream = Connector.openInputStream(path);
			
			int numBytes;
			byte[] bytes = new byte[2];

			stream.read(bytes, 0, 2);
			// The first two bytes give the file size, little-endian and counting themselves, so 2
			// is subtracted: 0x10,0x02 gives 0x0210 = 528, and 526 bytes follow.
			numBytes = ((((bytes[1]+256)%256) << 8) | ((bytes[0]+256)%256)) -2;

			// Sizes above 4096 or below 0 clear the table instead of allocating.
			if (numBytes > 4096 || numBytes < 0){
				WaveGame.language = null;
				return;
			}
			
			bytes = new byte[numBytes];
			// A short read leaves language unchanged; startApp then tries the next table, or shows
			// the error screen if the table is still null.
			if (stream.read(bytes) == numBytes)
				WaveGame.language = bytes;
		} 
		catch (Exception ex){
			WaveGame.language = null;
		}
		finally {
			try { if (stream != null) stream.close(); } catch (Exception ex) {}
		}
	}
	
	/**
	 * Gets a string from the language file
	 * @param int textId Id of the requested string
	 * @return The string
	 */
	public static String getText(int textId){
		int startPos, endPos, currPos, i;
        DataInputStream msgInput;
        short indicesCount;
        byte[] data;
        
		// The entry count is little-endian in bytes 1 and 2; byte 0 holds the encoding that the
		// switch below uses.
		indicesCount = (short)((((language[2]+256)%256) << 8) | ((language[1]+256)%256));
		
		// An id out of range returns the literal text null and sets state 99, so the next input
		// takes the error path.
		if (textId < 0 || textId >= indicesCount){
	        screenState = 99;
	        return "null";
		}

		startPos = 0;
		endPos = 0;
        
        try{
	        // Entry n keeps its start offset at bytes 2n+3 and 2n+4 and its end at 2n+5 and 2n+6,
	        // little-endian and absolute into language. So id 0 reads its start from bytes 3,4 and
	        // its end from 5,6, and each entry's end is the next entry's start.
	        endPos = (short)((((language[(textId+1)*2+4]+256)%256) << 8) | ((language[(textId+1)*2+3]+256)%256));
	        startPos = (short)((((language[(textId+1)*2+2]+256)%256) << 8) | ((language[(textId+1)*2+1]+256)%256));
        }
        catch (Exception ex){}

        currPos = 0;
		
        // An empty entry, with start equal to end, is also an error. Start 20 and end 25 copy
        // language[20..24] into 5 bytes.
        if (startPos < endPos){
        	
            // The short casts make offsets above 32767 negative; such offsets are rejected before
            // copying.
            if (startPos < 0)
        	{
    	        screenState = 99;
    	        return "null";
        	}
        	
            if (endPos < 0)
        	{
    	        screenState = 99;
    	        return "null";
        	}
            
	        data = new byte[endPos - startPos];
	        
	        for (i=startPos; i < endPos; i++)
	        {
	        	if (currPos < data.length)
	        		data[currPos] = language[i];
	        	
	        	currPos++;
	        }
        }
        else{
	        screenState = 99;
	        return "null";
        }
		
        switch(language[0]){
        case 0:	// Offset + IDs + ASCII
        	return new String(data, 0, data.length);
        case 1:	// Offset + IDs + Unicode (UCS2)
        	// UCS2 here is little-endian, low byte first; an odd trailing byte is skipped.
        	StringBuffer buffer = new StringBuffer(data.length / 2);
        	for (i=0; i < data.length-1; i+=2)
        		buffer.append((char)((((data[i+1]+256)%256) << 8) | ((data[i]+256)%256)));
        	return buffer.toString();
        case 2:	// Offset + IDs + UTF-8
        	
            // readUTF expects a big-endian two-byte length ahead of the bytes, so one is
            // prepended: 5 data bytes get 0,5 in front.
            byte[] msgSwap = new byte[data.length + 2];
            msgSwap[0] = (byte) ((data.length >>> 8)%256);
            msgSwap[1] = (byte) ((data.length));
            System.arraycopy(data, 0, msgSwap, 2, data.length);
            msgInput = new DataInputStream(new ByteArrayInputStream(msgSwap));
        	
        	try
			{
				return msgInput.readUTF();
			}
			catch (Exception ex)
			{
				// Malformed UTF-8 and an unknown encoding return null and, unlike the range errors
				// above, leave screenState unchanged.
				return null;
			}
        default:
        	return null;
        }
	}
	
	/**
	 * Composes a message with numeric placeholders
	 * @param const String text Message text
	 * @param const String replace Text to be replaced with
	 * @param const int placeholder Numeric message placeholder
	 * @return The formatted message string
	 */
	public static String replacePlaceholder(String text, String replace, int placeholder)
	{
		// Handles only the three-character tokens [0] to [9], and only their first occurrence:
		// "Score [1] pts" with "42" and 1 gives "Score 42 pts". Larger ids and absent tokens
		// return the text unchanged.
		int index = text.indexOf("[" + placeholder + "]");
		
		if (placeholder > 9 || index < 0 || index > text.length() - 3)
			return text;
		
		return text.substring(0, index) + replace + text.substring(index+3);
	}
	
	/**
	 * Default command event handler
	 * @param const Command command Command that was activated
	 * @param const Displayable screen Active UI element
	 */
	public void commandAction(Command command, Displayable screen){
		
		// Each branch handles the commands of the screen recorded in screenState. Any command in
		// states 99 and 20 quits, and any command in state 17 returns to the main menu.
		if (screenState == 99){
			destroyApp(true);
		}
		else if (screenState == 20){
			destroyApp(true);
		}
		else if (screenState == 17){
			showScreen(0);
		} 
		else if (screenState == 19){
			// commands[1] puts an AboutCanvas on screen, sets state 10 and replays account choice
			// 0. While alias is null that reopens the alias box; otherwise it starts the mode 2
			// step.
			if (command == commands[1]){
				workerThread = null;
				cancelled = false;
				AboutCanvas canvas = new AboutCanvas(this, false);
				Display.getDisplay(this).setCurrent(canvas);
				screenState = 10;
				handleMenuChoice(0);
			}
			else if (command == commands[0]){
				showScreen(10);
			}
			else if (command == commands[4]){
				// commands[4] submits the alias. An empty entry shows an alert and stays in state
				// 19; otherwise a mode 0 worker step starts with the typed alias.
				String newAlias = nameBox.getString();
				if (newAlias.length() == 0)
				{
					Alert alert = new Alert(getText(48));
					alert.setTimeout(Alert.FOREVER);
					alert.setString(getText(14));
					Display.getDisplay(this).setCurrent(alert);
					return;
				}
				else if (workerThread != null){
					if (!workerThread.isAlive())
						cancelled = false;
				}
				else if (workerThread == null)
					cancelled = false;

				worker.start(marketClient, newAlias, 0, null, 0);
				worker.addCommand(commands[0]);
				// A new Thread wraps the same worker each time. State 22 is set directly because
				// the worker is shown without showScreen.
				workerThread = new Thread(worker);
				workerThread.start();
				Display.getDisplay(this).setCurrent(worker);
				screenState = 22;
			}
		}
		else if (screenState == 21){
			if (command == commands[0]){
				playerName = null;
				showScreen(10);
			}
			else if (command == commands[1]){
				// The name is cut to 52 characters, the same limit as the field.
				playerName = nameField.getString();
				if (playerName.length() > 52)
					playerName = playerName.substring(0, 52);
				
				showScreen(18);
			}
			
		}
		else if (screenState == 18){
			if (command == commands[0]){
				showScreen(21);
			}
			else if (command == commands[1]){
				if (workerThread != null){
					if (!workerThread.isAlive())
						cancelled = false;
				}
				else if (workerThread == null)
					cancelled = false;
				
				// The mode 1 step sends the name, the high score and the number typed on screen
				// 18. nameBox holds that box only while screen 18 is current, because showScreen
				// clears it on every call.
				worker.start(marketClient, playerName, 
						highScore, nameBox.getString(), 1);
				worker.addCommand(commands[0]);
				workerThread = new Thread(worker);
				workerThread.start();
				Display.getDisplay(this).setCurrent(worker);
				screenState = 22;
			}
		}
		else if (screenState == 22){
			// Back sets the cancel flag for the worker without waiting for it to stop; the flag is
			// cleared for a new step only once that thread has ended.
			if (command == commands[0]){
				cancelled = true;
				showScreen(10);
			}
		}
		else if (screenState == 13){
			if (command == commands[0]){
				// Back on the options list both saves and applies: selected rows become 1 and the
				// others 0, in list order.
				boolean newOptions[] = new boolean[3];
				optionsList.getSelectedFlags(newOptions);
				optionsList = null;
				
				for (int i = 0; i < 3; i++)
					if (newOptions[i])
						options[i] = 1;
					else
						options[i] = 0;
						
				// Set the LED
				if (options[1] == 1)
					Light.setLightOn();
				else
					Light.setLightOff();
				
				// Update the data
		        RecordStore st = null;

				try{
					st = RecordStore.openRecordStore("Options", true);
					// The first save adds record 1 and later saves overwrite it; failures are
					// ignored, so the flags then last only until restart.
					if (st.getNumRecords() == 0){
						st.addRecord(options, 0, options.length);
						st.closeRecordStore();
					}
					else {
						st.setRecord(1, options, 0, options.length);
						st.closeRecordStore();
					}
				}catch (Exception ex){}
				
				if (inGame)
					showScreen(1);
				else
					showScreen(0);
			}
		}
		else if (screenState == 6){
			if (command == commands[0]){
				if (inGame)
					showScreen(1);
				else
					showScreen(0);
			}
			else if (command == commands[2]){
				// commands[2] opens the level list, screen 14.
				showScreen(14);
			}
		}
		else if (screenState == 10){
			if (command == commands[0]){
				// Back on screen 10 rebuilds the same screen.
				showScreen(10);
			}
		}
	}
	
	/**
	 * Default key handler method
	 * @param const int keyCode Keycode of the button that was pressed
	 */
	public void onKey(int keyCode)
	{
		// Key handling for screens keyed on screenState; keys missing from a switch are ignored.
		if (screenState == 99){
			showScreen(99);
		}
		else if (screenState == 1){
			// Only key 8 resumes: the canvas is unpaused and shown again, and state 2 is set
			// directly, because showScreen(2) would build an AboutCanvas instead.
			switch(keyCode){
			case Canvas.KEY_NUM8:
				gameCanvas.paused = false;
				Display.getDisplay(this).setCurrent(gameCanvas);
				gameCanvas.resumeRendering();
				screenState = 2;
				break;
			}
		}
		else if (screenState == 5){
			// During a game, any key on the score screen resets the shared image font to medium
			// system and returns to the pause menu.
			if (inGame){
				Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				screenImage.getImage().getGraphics().setFont(font);
				showScreen(1);
			}
			else {
				switch(keyCode){
				// Outside a game, key 9 opens the confirmation screen 11, key 7 opens the account
				// menu at its first row, and key 8 opens the main menu.
				case Canvas.KEY_NUM9:
					showScreen(11);
					break;
				case Canvas.KEY_NUM7:
					optionIndex = 0;
					showScreen(10);
					break;
				case Canvas.KEY_NUM8:
					showScreen(0);
					break;
				}
			}
		}
		else if (screenState == 11){
			// Keys 9 and 8 go back to the score screen; key 7 first calls updateHighScore(-1),
			// which saves 0.
			switch(keyCode){
			case Canvas.KEY_NUM9:
				showScreen(5);
				break;
			case Canvas.KEY_NUM8:
				showScreen(5);
				break;
			case Canvas.KEY_NUM7:
				updateHighScore(-1);
				showScreen(5);
				break;
			}
		}
		else if (screenState == 12){
			showScreen(5);
		}
		else if (screenState == 14){
			// Any key here resets the level selection and returns to screen 6.
			levelIndex = 0;
			showScreen(6);
		}
		else if (screenState == 15){
			switch(keyCode){
			case Canvas.KEY_NUM9:
				showScreen(14);
				break;
			case Canvas.KEY_NUM8:
				showScreen(14);
				break;
			}
		}
		else if (screenState == 17){
			showScreen(0);
		}
		else if (screenState == 10)
		{
			showScreen(5);
		}
	}
	
	/**
	 * Handles a choice from an OptionMenu object
	 * @param const int choice
	 */
	public void handleMenuChoice(int choice){
		
		// The choice index is read against the menu recorded in screenState; the main, pause,
		// level and account menus also store it for preselection.
		if (screenState == 99){
			showScreen(99);
		}
		else if (screenState == 0){
			menuIndex = choice;
			switch (choice){
			case 0:
				// Choices 0 and 1 both open screen 2 and differ only in resumeMode, which
				// showGameScreen passes to WaveScreen.
				resumeMode = false;
				showScreen(2);
				break;
			case 1:
				resumeMode = true;
				showScreen(2);
				break;
			case 2:
				showScreen(5);
				break;
			case 3:
				showScreen(6);
				break;
			case 4:
				showScreen(4);
				break;
			case 5:
				// Choice 5 shows an alert over the menu and leaves screenState unchanged.
				Alert alert = new Alert(getText(15));
				alert.setTimeout(Alert.FOREVER);
				alert.setString(getText(3));
				Display.getDisplay(this).setCurrent(alert);
				break;
			case 6:
				showScreen(13);
				break;
			case 7:
				// Choice 7 quits at once when info.adv exists. Otherwise it tries to open that
				// file, ignoring failures, and shows screen 20, where any command quits.
				if (File.exists("info.adv") > 0)
					destroyApp(true);
				else
				{
					try
					{
						File info = new File();
						info.open("info.adv");
					}
					catch (Exception e) {}
					showScreen(20);
				}
				break;
			}
		}
		else if (screenState == 1){
			pauseIndex = choice;
			switch (choice){
			case 0:
				// Same resume as key 8 in onKey: state 2 is set directly, without building a new
				// screen.
				gameCanvas.paused = false;
				Display.getDisplay(this).setCurrent(gameCanvas);
				gameCanvas.resumeRendering();
				screenState = 2;
				break;
			case 1:
				showScreen(5);
				break;
			case 2:
				showScreen(6);
				break;
			case 3:
				showScreen(13);
				break;
			case 4:
				destroyApp(true);
				break;
			}
		}
		else if (screenState == 14){
			levelIndex = choice;
			showScreen(15);
		} 
		else if (screenState == 10){
			optionIndex = choice;
			switch (choice){
			case 0:
				// With no stored alias the alias box, screen 19, comes first; with one, a mode 2
				// worker step starts with the alias and the high score.
				if (alias == null){
					showScreen(19);
					return;
				}
				else if (workerThread != null){
					if (!workerThread.isAlive())
						cancelled = false;
				}
				else if (workerThread == null)
					cancelled = false;
				
				worker.start(marketClient, alias, 
						highScore, null, 2);
				worker.addCommand(commands[0]);
				workerThread = new Thread(worker);
				workerThread.start();
				Display.getDisplay(this).setCurrent(worker);
				screenState = 22;
				break;
			case 1:
				showScreen(21);
				break;
			}
		}
	}
	
	/**
	 * Displays a specific screen
	 * @param int screen Screen specifier
	 */
	public void showScreen(int screen){
		Displayable ui = null;
		// Both text inputs are dropped on every call, so they only ever hold boxes built by the
		// latest call for screens 18, 19 and 21.
		nameField = null;
		nameBox = null;
		String[] items;
		
		// Once in state 99, every request becomes the error screen.
		if (screenState == 99){
			screen = 99;
		}
		
		switch(screen){
		case 0:
			if (inGame){
				hideGameScreen();
			}
			
			// Queued market packets come before the main menu: the next packet's screen is shown
			// as state 17, and if none can be built the call repeats itself.
			if (marketClient.packets.size() > 0)
			{
				screen = 17;
				ui = marketClient.nextDisplayable();
				if (ui == null)
				{
					showScreen(0);
					return;
				}
			}
			else
			{
				items = new String[]{
						getText(60),
						getText(64),
						getText(21),
						getText(26),
						getText(0),
						getText(19),
						getText(40),
						getText(44)};

				List menu = new OptionMenu(this, getText(15), items, null, null, Choice.IMPLICIT);		
				menu.setSelectedIndex(menuIndex, true);
				ui = menu;
			}

			break;
		case 1:
			items = new String[]{
					getText(51),
					getText(21),
					getText(26),
					getText(40),
					getText(44)};
			
			List menu = new OptionMenu(this, getText(27), items, null, getText(8), Choice.IMPLICIT);
			menu.setSelectedIndex(pauseIndex, true);
			ui = menu;
			break;
		case 2:

			// Shows an AboutCanvas, starts its sound and sets the shared screen image to the
			// medium system font.
			AboutCanvas canvas = new AboutCanvas(this, true);
			canvas.playSound();
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			screenImage.getImage().getGraphics().setFont(font);
			ui = canvas;
			break;
		case 3:
			SplashScreen splash = new SplashScreen(this);
			new Thread(splash).start();
			ui = splash;
			break;
		case 4:
			Alert alert = new Alert(getText(0));
			alert.setTimeout(Alert.FOREVER);
			alert.setString(getText(65) + "\n" + "version: 2.2");
			ui = alert;
			
			// A dismissed alert returns to the screen beneath it, so screenState records the pause
			// or main menu rather than 4.
			if (inGame == true)
				screen = 1;
			else
				screen = 0;

			break;
		case 5:
			GameScreen gameScreen;
			if (inGame){
				gameScreen = new GameScreen(this, getText(21), 
					false, GameScreen.getEmptyImage(), getText(8));
			}
			else {
				gameScreen = new GameScreen(this, getText(21), 
						false, getText(50), getText(52));
			}
			gameScreen.addItem(new TextItem((byte)0, (byte)15, Graphics.TOP | Graphics.LEFT, getText(43) + Integer.toString(highScore)));
			
			// The tick line reads gameCanvas, so it is added only during a game that was not
			// started in resume mode.
			if (inGame && !resumeMode){
				gameScreen.addItem(new TextItem((byte)0, (byte)30, Graphics.TOP | Graphics.LEFT, 
						getText(69) + Integer.toString(gameCanvas.tick)));
			}
			ui = gameScreen;
			break;
		case 6:
			Form form = new Form(getText(26));
			form.append(getText(20));
			form.addCommand(commands[0]);
			form.addCommand(commands[2]);
			form.setCommandListener(this);
			ui = form;
			break;
		case 8:

			AboutCanvas canvas2 = new AboutCanvas(this, true);
			canvas2.playSound();
			ui = canvas2;
			break;
		case 10:
			items = new String[]{
					getText(55),
					getText(54)};
			List menu2 = new OptionMenu(this, getText(53), items, null, getText(8), Choice.IMPLICIT);
			menu2.setSelectedIndex(optionIndex, true);
			ui = menu2;
			break;
		case 11:
			gameScreen = new GameScreen(this, null, true, getText(36), 
					getText(67));
			// The text is centered 7 pixels right of the middle; on a 101x80 screen both the text
			// and the icon land at y 33. The coordinates are cast to byte, so values above 127
			// wrap.
			gameScreen.addItem(new TextItem((byte)(7 + gameScreen.getWidth() / 2), (byte)((gameScreen.getHeight() - 13) / 2), Graphics.HCENTER | Graphics.VCENTER, getText(7)));
		    
			try{
				// A missing image leaves the icon out.
				gameScreen.addItem(new TextItem((byte)10, (byte)((gameScreen.getHeight() - 13) / 2), Graphics.VCENTER | Graphics.LEFT, Image.createImage("images/quest.png")));
			}catch (Exception ex){}
	
			ui = gameScreen;
			break;
		case 12:
			gameScreen = new GameScreen(this, null, true, GameScreen.getEmptyImage(), 
					getText(38));
			gameScreen.addItem(new TextItem((byte)(7 + gameScreen.getWidth() / 2), (byte)((gameScreen.getHeight() - 13) / 2), Graphics.HCENTER | Graphics.VCENTER, getText(22)));
		    
			try{
				gameScreen.addItem(new TextItem((byte)10, (byte)((gameScreen.getHeight() - 13) / 2), Graphics.VCENTER | Graphics.LEFT, Image.createImage("images/check.png")));
			}catch (Exception ex){}
	
			ui = gameScreen;
			break;
		case 13:
			// Flags are reread from the store when it exists, then turned into the list's
			// selection.
			boolean newOptions[] = new boolean[3];
			try{
				RecordStore st = RecordStore.openRecordStore("Options", false);
				options = st.getRecord(1);
				st.closeRecordStore();
			}catch (Exception ex){}
			
			for (int i = 0; i < 3; i++)
			{
				if (options[i] == 1)
					newOptions[i] = true;
				else
					newOptions[i] = false;
			}
			
			String temp[] = new String[]{
				getText(59), 
				getText(28), 
				getText(66)			
			};

			optionsList = new List(getText(40), Choice.MULTIPLE, temp, null);		
			optionsList.setSelectedFlags(newOptions);
			optionsList.addCommand(commands[0]);
			optionsList.setCommandListener(this);
			ui = optionsList;
			break;
		case 14:
			items = new String[4];
			// The four level labels come from moveSet, and the list preselects levelIndex.
			for (int i = 0; i < 4; i++)
				items[i] = moveSet.getLabel(i);

			List levels = new OptionMenu(this, getText(61), items, null, getText(8), Choice.IMPLICIT);	
			levels.setSelectedIndex(levelIndex, true);
			ui = levels;
			break;
		case 15:
			gameScreen = new GameScreen(this, 
				null, null, levelIndex);
			// Screen 15 builds a GameScreen for levelIndex and runs it on its own thread.
			new Thread(gameScreen).start();
			ui = gameScreen;
			break;
		case 18:

			// Number entry of up to 42 characters, read by the state 18 commands.
			nameBox = new TextBox(getText(37),
					"", 42, TextField.PHONENUMBER);
			nameBox.addCommand(commands[0]);
			nameBox.addCommand(commands[1]);
			nameBox.setCommandListener(this);
			ui = nameBox;
			break;
		case 19:
			
			// Alias entry of up to 12 characters, read by the state 19 commands.
			nameBox = new TextBox(getText(48),
					"", 12, TextField.ANY);
			nameBox.addCommand(commands[0]);
			nameBox.addCommand(commands[4]);
			nameBox.setCommandListener(this);
			ui = nameBox;
			break;
		case 20:
			Form formE = new Form(getText(15));
			formE.append(getText(3));
			formE.addCommand(commands[4]);
			formE.setCommandListener(this);
			ui = formE;
			break;
		case 21:

			// The field starts with the previous playerName, so returning from screen 18 keeps the
			// typed name.
			nameField = new TextField(getText(30),
					playerName, 52, TextField.ANY);
			Form form1 = new Form(getText(52));
			form1.append(getText(43) + " " + Integer.toString(highScore));
			form1.append(nameField);
			form1.addCommand(commands[0]);
			form1.addCommand(commands[1]);
			form1.setCommandListener(this);
			ui = form1;
			break;
		case 99:

	        // The error form uses fixed English text and its own command because the language
	        // table may be missing; any command in state 99 quits.
	        Command backCommand = new Command("Quit", Command.BACK, 1);
			Form errForm = new Form("Error");
			errForm.append("An error has occured!");
			errForm.addCommand(backCommand);
			errForm.setCommandListener(this);
			ui = errForm;
			break;
		default:
			// An unknown screen id shows nothing new. The state is then set to that id below.
			screenState = 0;
			break;
		}

		// State 99 is never overwritten, even when a case above has built a screen. If getText
		// fails while a screen is built, that screen is still shown and the next input takes the
		// error path.
		if (screenState != 99)
			screenState = screen;

		if (ui != null){
	        Display.getDisplay(this).setCurrent(ui);
		}
	}
}
