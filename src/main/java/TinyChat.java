/*
 * An IRC-style chat client applet. init() reads applet parameters and builds an AWT layout with a
 * topic label, a read-only text area and a card-switched input strip, then connect() opens a
 * socket and writes the login lines. A reader thread created in start() takes server lines one at
 * a time and hands each to parse(), which updates nick, room and topic and appends formatted text
 * through addText(). Typed input goes through output(), which turns slash commands and plain text
 * into protocol lines written by writeLine(). The connected and running flags and the socket and
 * stream fields are shared by the AWT event thread and the reader thread, and close() resets them
 * all.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class TinyChat extends Applet implements Runnable {

	// Parameter data
	private String server;			// Server hostname
	/**
	 * Sent as a pass line before the login lines, but only when non-null and non-empty.
	 */
	private String password;			// Server password
	private int port;				// Server port
	private String nick;				// Nickname
	private String user;				// Username
	private String name;				// Real name
	private String room;				// Initial room
	private String key;				// Room key
	private String referringURL;
	/**
	 * When true, connect() sends a single guest line instead of the user and nick lines.
	 */
	private boolean guest;			// Guest flag
	/**
	 * From the connect parameter; makes both init() and start() call connect() automatically.
	 */
	private boolean doConnect;
	/**
	 * Set by connect(String, int) once a socket exists and cleared by close(); connect() returns
	 * at once while it is set.
	 */
	private boolean connected;		// Are we connected yet?
	/**
	 * Gates the read loop in run(); set only after the login lines are written and cleared by
	 * close().
	 */
	private boolean running;
	/**
	 * When the current nick looks like a guest name, the nickname card is shown after numeric 004
	 * and after each own nick change.
	 */
	private boolean lurk;
	/**
	 * On a rejected nick (432/433), try the same name with an incremented trailing number instead
	 * of prompting.
	 */
	private boolean makeUniqueNick;
	private boolean debug;
	/**
	 * True only when the TextArea had to be built without the scrollbar argument, in which case
	 * addText() wraps lines by measuring pixel widths.
	 */
	private boolean mustWordWrap;
	/**
	 * When false, handleEvent() drops slash commands except /quit.
	 */
	private boolean allowUserCommands;
	private boolean iQuit;			// Did I quit?
	/**
	 * When true, MODE lines and unhandled server lines are not shown.
	 */
	private boolean onlyShowChat;
	/**
	 * Set from the FLG token of numeric 005: the second value times 100, or 0 if it is not a
	 * number.
	 */
	private int floodDelay;
	private Color fg;				// Foreground color
	private Color bg;				// Background color
	private Font font;
	/**
	 * Measures string widths for the manual wrapping in addText().
	 */
	private FontMetrics fontMetrics;

	// Threads
	private Thread thread;

	// Sockets
	private Socket socket;
	/**
	 * A null value makes readLine() return an empty string, which the idle reader treats as no
	 * input.
	 */
	private DataInputStream in;
	/**
	 * writeLine() drops any exception, so writing while this is null has no visible effect.
	 */
	private PrintStream out;

	// GUI stuff
	private Panel inputPanel = new Panel();
	/**
	 * Switches inputPanel between the connect, nick and send cards.
	 */
	private CardLayout cardLayout = new CardLayout();
	private Button connect = new Button( "Connect" );
	/**
	 * Shows the current channel topic; set on numerics 331/332 and on TOPIC lines.
	 */
	private Label topic = new Label();
	private TextArea text;
	private TextField input = new TextField();
	private TextField nickInput = new TextField();
	private Label message = new Label("(c) 1996-2003  Sample Software Ltd.");
	private Button send = new Button("Send" );
        
	/**
	 * Selects how output() echoes a private message locally and whether the payload is wrapped in
	 * an ACTION or SOUND marker between \001 characters.
	 */
	private static final int PRIVMSG_TYPE_MSG	= 0;
	private static final int PRIVMSG_TYPE_ACTION	= 1;
	private static final int PRIVMSG_TYPE_SOUND = 2;
	
	// mIRC codes
	private static final char BOLD = 0x02;
	/**
	 * These control characters are removed by stripMIRCCodes() before text reaches the TextArea;
	 * COLOR and IMAGE also take the characters that follow them.
	 */
	private static final char REVERSE = 0x16;
	private static final char UNDERLINE = 0x1f;
	private static final char COLOR = 0x03;
	private static final char NORMAL = 0x0f;
	private static final char URL = 0x04;
	private static final char IMAGE = 0x05;
		
	
	/////////////////////////////////////////////////////////////////////////
	// Applet pseudo-constructor
	/////////////////////////////////////////////////////////////////////////
	public void init() {

		// Get parameters
		referringURL = getDocumentBase().toString().replace(' ', '_');
		// Spaces become underscores because this value is sent as a single space-separated word in
		// the guest, user and nick lines; an empty value falls back to a fixed local address.
		if( referringURL.length() == 0 )
		referringURL = "http://localhost";
		debug = getBoolParameter( "debug", false );
		server = getStringParameter( "server", getCodeBase().getHost() );
		password = getStringParameter( "password", null );
		port = getIntParameter( "port", 6667 );
		doConnect = getBoolParameter( "connect", true );
		nick = getStringParameter( "nick", "" );
		user = getStringParameter( "user", "java" );
		name = getStringParameter( "name", "Java User" );
		// Prefixes '#' unless the name already starts with '&', '+' or '#'; an empty room stays
		// empty and no join is sent.
		room = getValidChannelName(getStringParameter( "room", "" ));
		key = getStringParameter( "key", "" );
		// fontMetrics is taken from the font actually chosen, so wrap measurements match the drawn
		// text.
		setFont( font = getFontParameter( "font", "style", "size", getFont() ) );
		fontMetrics = getFontMetrics( font );
		setForeground( fg = getColorParameter( "fg", Color.black ) );
		setBackground( bg = getColorParameter( "bg", Color.white ) );
		// Guest defaults to true when no nick is given, and the next line forces it, so connect()
		// never refuses a blank nick coming from the parameters.
		guest = getBoolParameter( "guest", nick.length() == 0 );
		if( nick.length() == 0 && !guest ) guest = true;
		lurk = getBoolParameter( "lurk", false );
		makeUniqueNick = getBoolParameter( "makeuniquenick", false );
		allowUserCommands = getBoolParameter( "allowusercommands", true );
		onlyShowChat = getBoolParameter( "onlyshowchat", true );

		// Set up GUI
		setLayout( new BorderLayout() );
		add( "South", message );
		Panel mainPanel = new Panel();
		mainPanel.setLayout( new BorderLayout() );
		mainPanel.add( "North", topic );
		try {
		        // With vertical scrollbars only, the TextArea wraps lines itself and manual
		        // wrapping stays off. Runtimes without this constructor fall back below.
		        text = new TextArea( "", 1, 1, TextArea.SCROLLBARS_VERTICAL_ONLY );
		        mustWordWrap = false;
		} catch( NoSuchMethodError nsme ) {
		        // Fall back to the plain constructor where the four-argument one is missing
		        text = new TextArea();
		        mustWordWrap = true;
		}
		mainPanel.add( "Center", text );
		text.setEditable( false );
		// Three cards share one area: the Connect button, the nickname prompt and the message
		// entry; the Connect card is shown until the server's numeric 004 selects another.
		inputPanel.setLayout( cardLayout );
		Panel inputConnectPanel = new Panel();
		inputConnectPanel.setLayout( new FlowLayout( FlowLayout.CENTER ) );
		inputConnectPanel.add( connect );
		inputPanel.add( "connect", inputConnectPanel );
		Panel inputNickPanel = new Panel();
		inputNickPanel.setLayout( new BorderLayout() );
		inputNickPanel.add( "West", new Label( "Please enter a nickname:" ) );
		inputNickPanel.add( "Center", nickInput );
		inputPanel.add( "nick", inputNickPanel );
		Panel inputSendPanel = new Panel();
		inputSendPanel.setLayout( new BorderLayout() );
		inputSendPanel.add( "Center", input );
		inputSendPanel.add( "East", send );
		inputPanel.add( "send", inputSendPanel );
		cardLayout.show( inputPanel, "connect" );
		mainPanel.add( "South", inputPanel );
		add( "Center", mainPanel );

		// Do initial connection
		if( doConnect ) connect();
	}

	/////////////////////////////////////////////////////////////////////////
	// Event handler
	/////////////////////////////////////////////////////////////////////////
	public boolean handleEvent( Event e ) {

		// Only action events are handled; returning false lets AWT pass every other event on.
		if( e.id == Event.ACTION_EVENT ) {
			if( e.target == connect ) {
				// close() nulls the socket, so the following connect() does a fresh lookup and a
				// new connection.
				if( connected ) {
					close();
				}
				connect();
			} else if( e.target == input || e.target == send ) {
				String str = input.getText();
				input.setText( "" );
				// Empty lines are never sent; with allowUserCommands false, a line starting with
				// '/' passes only if it begins with /quit in any case.
				if( str.length() > 0 && ( allowUserCommands || !str.startsWith("/") || str.toLowerCase().startsWith("/quit") ) )
					output( str );
				return true;
			} else if( e.target == nickInput ) {
				String str = nickInput.getText();
				nickInput.setText( "" );
				// NICK has no special branch in output(), so this reaches the server as nick
				// followed by the typed text.
				output( "/nick " + str );
				return true;
			}
		}
		return false;

	}

	/////////////////////////////////////////////////////////////////////////
	// Start thread and being execution of code
	/////////////////////////////////////////////////////////////////////////
	public void start() {
		// The thread field doubles as the stop signal: run() loops only while it refers to the
		// running thread.
		if( thread == null ) {
			thread = new Thread( this, "TinyChat" );
			thread.start();
		}
		// When already connected, connect() returns at once, so this second automatic call after
		// init() does nothing.
		if( doConnect ) connect();
	}

	/////////////////////////////////////////////////////////////////////////
	// Stop thread and stop execution of code
	/////////////////////////////////////////////////////////////////////////
	public void stop() {
		// Closing the connection ends the reader's blocking read, which an interrupt does not;
		// start() connects again.
		close();
		// Clearing the field ends both loops in run() at their next check, and the interrupt cuts
		// short its 500 ms sleep.
		if( thread != null ) {
			thread.interrupt();
			thread = null;
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// Main program code; does all the thread work
	/////////////////////////////////////////////////////////////////////////
	public void run() {

		// After a connection ends, the thread keeps looping every 500 ms until stop() ends it.
		// running stays false until connect() sets it, so the inner loop does nothing in between.
		while( thread == Thread.currentThread() ) {  // Repeat as necessary
			// Starting from "" rather than null keeps the close() check below from firing when the
			// inner loop never reads.
			String buffer = "";
			while ( running && thread == Thread.currentThread() && ( buffer = readLine() ) != null ) {  // Read while running and the socket is OK
				try {
					// Any exception thrown while parsing is dropped, so the loop goes on with the
					// next line.
					parse( buffer );  // Parse it
				} catch( Exception e ) {
				}
			}
			// A read that failed while still running means the connection was lost; tear it down.
			// An idle thread, or one whose connection was closed elsewhere, closes nothing.
			if( buffer == null && running ) close();
			try {
				// The pause keeps the idle outer loop from spinning; an interrupt from stop() ends
				// the thread.
				Thread.sleep( 500 );
			} catch( InterruptedException e ) {
				return;
			}
		}

	}

	/**
	 * Sends quit and tears the connection down before the applet is discarded.
	 */
	public void destroy() {
		close();
		super.destroy();
	}

	/**
	 * Uses the shared server and port fields, then writes the login sequence; returns false
	 * without sending anything if the socket cannot be opened.
	 */
	boolean connect() {
		if( connected ) return true;

		// Need nick if not a guest; then we are all set for connecting
		if( nick.length() == 0 && !guest ) return false;

		// Connect
		if( !connect( server, port ) ) return false;

		// Status line only; the lookup and connect messages before it are replaced by this one.
		message( "Connected to " + server + ":" + port );
		// Send initial data
		if( password != null && password.length() > 0 ) {
			// Sent before the user and nick lines, as IRC registration expects.
			writeLine( "pass " + password );
		}
		// "Unknown" stays in the user line if the local host name cannot be resolved.
		String localHostName = "Unknown";
		try {
			localHostName = InetAddress.getLocalHost().getHostName();
		} catch( UnknownHostException e ) {
		}
		if( guest ) {
			// Guests send only the referring page; no user or nick line follows.
			writeLine( "guest " + referringURL );
		} else {
			// Spaces in user and nick become underscores because spaces separate parameters; the
			// real name follows " :" as the trailing parameter, so it may contain spaces.
			writeLine( "user " + user.replace(' ', '_') + " " + localHostName + " " + referringURL + " :" + name );
			writeLine( "nick " + nick.replace(' ', '_') + " " + referringURL );
		}
		// Set last so the reader starts only after the login lines have been written.
		running = true;
		return true;

	}

	/**
	 * Opens a socket only when none exists; with an existing socket it just marks the state
	 * connected. Each failure (lookup, connect or stream setup) shows a status message and returns
	 * false with socket left null.
	 */
	boolean connect( String server, int port ) {
		InetAddress serverAddress = null;

		// See if we need to lookup the server yet
		if( socket == null ) {
			// Lookup server
			message( "Looking up " + server );
			try {
				// Any lookup exception leaves serverAddress null, which is reported just below.
				serverAddress = InetAddress.getByName( server );
			} catch( Exception e ) {}
			if( serverAddress == null ) {
				message( "Could not lookup " + server );
				return false;
			}
			// Connect to the server
			message( "Connecting to " + server + ":" + port );
			try {
				socket = new Socket( serverAddress, port );
			} catch( IOException e ) {
				message( "Error connecting to " + server + ":" + port + " " + e.getMessage() );
				return false;
			}
			// Setup data streams
			try {
				in = new DataInputStream( socket.getInputStream() );
				out = new PrintStream( socket.getOutputStream() );
			} catch( Exception e ) {
				message( "Error with TCP socket: " + e.getMessage() );
				try {
					// The half-open socket is closed and forgotten so the next attempt starts from
					// scratch.
					socket.close();
				} catch( Exception se ) {}
				socket = null;
				return false;
			}
		}

		// Done
		connected = true;
		return true;

	}

	// Closes the connection(s)
	private void close() {

		// The disconnect line is logged only if a connection had been marked.
		if( connected ) {
			addText( "You have disconnected from the server\n" );
		}

		// Teardown
		connected = false;
		// Clearing running first means the reader, whose read fails once the socket closes, sees
		// running false and does not call close() a second time.
		running = false;
		if( socket != null ) {
			// A quit line is written, then a one-second pause passes before the streams and socket
			// are closed.
			writeLine( "quit" );
			try { Thread.sleep( 1000 ); } catch( Exception e ) {}
			try {
				in.close();
				out.close();
				socket.close();
			} catch( Exception e ) {}
		}
		// Nulling the socket makes the next connect(String, int) do a fresh lookup and connect.
		socket = null;
		in = null;
		out = null;

		cardLayout.show( inputPanel, "connect" );

	}

	/**
	 * Used for ERROR lines and for the server's echo of our own QUIT, so the reason stays on the
	 * status line after teardown.
	 */
	private void close( String str ) {
		close();
		message( str );
	}

	/**
	 * Returns "" when there is no input stream, which means no connection yet, and null when the
	 * socket is gone or the read throws, which run() takes as a lost connection while running.
	 */
	private String readLine() {
		if( in == null ) {
			return "";
		}
		if( socket == null ) {
			return null;
		}
		try {
			String buffer = in.readLine();
			if( debug ) System.out.println( "Read " + buffer );
			if( buffer != null )
				buffer.trim();
			return buffer;
		} catch( Exception e ) {
			return null;
		}
	}

	/**
	 * Any exception is dropped, including a null stream before connecting; in debug mode the pass
	 * line is printed masked.
	 */
	private void writeLine( String str ) {
		try {
			// Never echo the server password
			if( debug ) System.out.println( "Write " + ( str.startsWith( "pass " ) ? "pass ****" : str ) );
			out.println( str );
		} catch( Exception e ) {}
	}

	/**
	 * Turns a typed line into protocol output. Example with room "#lobby": "hello" becomes
	 * "/PRIVMSG #lobby hello"; the command is PRIVMSG, "#lobby" is split off as the target, the
	 * log shows "<nick> hello" and "privmsg #lobby :hello" is written.
	 */
	public void output( String s ) {
		String cmd = "";
		String target = "";
		String data = "";
		int msgtype = PRIVMSG_TYPE_MSG;

		try {

			// With no room, plain text is not wrapped and is written to the server as typed by the
			// final branch.
			if( !s.startsWith( "/" ) && !"".equals( room ) ) {
				s = "/PRIVMSG " + room + " " + s;
			}

			int sep;

			// The command is the word after '/' up to the first space, upper-cased; everything
			// after that space, trimmed, is data.
			if( ( sep = s.indexOf( " " ) ) == -1 ) {
				cmd = s.substring( 1 ).toUpperCase();
			} else {
				cmd = s.substring( 1, sep ).toUpperCase();
				data = s.substring( sep+1 ).trim();
				if( data.length() > 0 ) {
					String r = "";
					String t = data;
					char c = data.charAt( 0 );
					if( ( sep = data.indexOf( " " ) ) != -1 ) {
						t = data.substring( 0, sep ).trim();
						r = data.substring( sep ).trim();
					}
					// Only a first data word that looks like a channel becomes the target here;
					// for "/msg bob hi" the target is split off further down.
					if( c == '#' || c == '&' || c == '+' ) {
						target = t;
						data = r;
					}
				}
			}

			// Clears the local log only; nothing is sent.
			if( cmd.equals( "CLEAR" ) ) {
				text.setText( "" );
				return;
			}

			// Order matters: ME becomes ACTION, which then becomes an action PRIVMSG, so all
			// three aliases reach the same branch.
			if( cmd.equals( "ME" ) ) {
				cmd = "ACTION";
			}

			if( cmd.equals( "ACTION" ) ) {
				cmd = "PRIVMSG";
				msgtype=PRIVMSG_TYPE_ACTION;
			}

			// SOUND follows the same path as ACTION but uses the SOUND marker.
			if( cmd.equals("SOUND") ) {
				cmd = "PRIVMSG";
				msgtype=PRIVMSG_TYPE_SOUND;
			}


			// MSG is a plain alias, so the message type stays MSG.
			if( cmd.equals( "MSG" ) ) {
				cmd = "PRIVMSG";
			}

			// Example: "/msg bob hi" leaves data "bob hi", which becomes target "bob" and data
			// "hi".
			if( cmd.equals( "PRIVMSG" ) && target.length() == 0 && data.length() > 0 ) {
				if( ( sep = data.indexOf( " " ) ) != -1 ) {
					target = data.substring( 0, sep ).trim();
					data = data.substring( sep ).trim();
				}
			}

			if( cmd.equals( "PRIVMSG" ) ) {
				// A PRIVMSG with no target sends and echoes nothing.
				if( target.length() > 0 ) {
					// Messages to the current room echo in room style; any other target echoes as
					// a private line such as "*nick->bob* hi".
					if( target.equalsIgnoreCase( room ) ) {
						switch(msgtype) {
						case PRIVMSG_TYPE_MSG:
							addText( "<" + nick + "> " + data );
							writeLine( "privmsg " + target + " :" + data );
							break;
						case PRIVMSG_TYPE_ACTION:
							addText( "* " + nick + " " + data );
							writeLine( "privmsg " + target + " :\001ACTION " + data + "\001" );
							break;
						case PRIVMSG_TYPE_SOUND:
							addText( "* " + nick + " " + data );
							writeLine( "privmsg " + target + " :\001SOUND " + data + "\001" );
							break;
						}
					} else {
						switch(msgtype) {
						case PRIVMSG_TYPE_MSG:
							addText( "*" + nick + "->" + target + "* " + data );
							writeLine( "privmsg " + target + " :" + data );
							break;
						case PRIVMSG_TYPE_ACTION:
							addText( "*->" + target + " *** " + nick + " " + data );
							writeLine( "privmsg " + target + " :\001ACTION " + data + "\001" );
							break;
						case PRIVMSG_TYPE_SOUND:
							addText( "*->" + target + " *** " + nick + " " + data );
							writeLine( "privmsg " + target + " :\001SOUND " + data + "\001" );
							break;
						}
					}
				}
				return;
			}

			// "/join #a key" writes "join #a key"; "/join lobby" gets '#' added and writes "join
			// #lobby"; a bare "/join" writes "join".
			if( cmd.equals( "JOIN" ) || cmd.equals( "ROOM" ) ) {
				if( target.length() > 0 ) {
					target = " " + target;
					if( data.length() > 0 )
						data = " " + data;
				} else {
					data = getValidChannelName(data);
					if( data.length() > 0 )
						data = " " + data;
				}
				writeLine( "join" + target + data );
				return;
			}

			// The QUIT line itself is still sent below like any other command.
			if( cmd.equals( "QUIT" ) ) {
				iQuit = true;
			}

			// Every other command is sent without its slash and in its original case, e.g. "/away
			// brb" becomes "away brb".
			if( s.startsWith( "/" ) ) {
				writeLine( s.substring( 1 ) );
			} else {
				writeLine( s );
			}

		} catch( Exception e ) {}
	}

	/**
	 * Splits a server line into prefix, command, first parameter (to), up to eight middle
	 * parameters and trailing body, then picks a handler. Example ":bob!b@h PRIVMSG #room :hi
	 * there" gives from "bob", user "b@h", fromServer false, code "PRIVMSG", to "#room" and body
	 * "hi there".
	 */
	private void parse( String s ) {

		String head = null;
		String user = null;
		String body = null;
		String from = null;
		String to = null;
		String code = null;
		String raw = null;
		String allparms = "";
		String[] parms = new String[8];
		// Stays true for lines with no prefix or a prefix without '!'; only nick!user prefixes
		// clear it.
		boolean fromServer = true;

		// Extract 'head' if it exists
		if( s.startsWith( ":" ) ) {
			int sep;
			// A line that is only a prefix leaves nothing after it.
			if( ( sep = s.indexOf(" ") ) == -1 ) {
				sep = s.length();
				head = s.substring( 1 );
				s = "";
			} else {
				head = s.substring( 1, sep );
				if( sep != s.length() ) s = s.substring( sep+1 ); else s = "";
			}
			if( ( sep = head.indexOf( "!" ) ) != -1 ) {
				from = head.substring( 0, sep );
				if( sep < head.length()-1 ) user = head.substring( sep+1 );
				fromServer = false;
			} else {
				// Server prefixes are reported under the configured server host name rather than
				// the prefix text.
				from = server;
			}
		}

		// Extract 'code'
		int sep;
		if( ( sep = s.indexOf(" ") ) != -1 ) {
			code = s.substring( 0, sep );
			s = s.substring( sep+1 );
		}

		// If the data does not start with ':', then the next parameter is 'to'
		if( !s.startsWith( ":" ) ) {
			if( ( sep = s.indexOf(" ") ) == -1 ) {
				to = s;
				s = ":";
			} else {
				to = s.substring( 0, sep );
				s = s.substring( sep+1 );
			}
		}

		// Grab raw
		raw = s;
		if( raw.startsWith( ":" ) ) raw = raw.substring( 1 );

		// Get parameters
		int indx = 0;
		// Up to eight further words fill parms. Example "311 me bob b host * :Bob": to is "me",
		// parms hold bob, b, host and *, body is "Bob" and allparms is "bob b host * Bob".
		while( !s.startsWith( ":" ) && indx < 8 ) {
			if( ( sep = s.indexOf(" ") ) == -1 ) {
				parms[indx] = s;
				allparms = allparms + parms[ indx ] + " ";
				s = ":";
				break;
			}
			parms[indx] = s.substring( 0, sep );
			allparms = allparms + parms[ indx ] + " ";
			s = s.substring( sep+1 );
			indx++;
		}

		// Get body
		body = s.substring( 1 );
		allparms = allparms + body;

		// Find handler
		code = code.toUpperCase();
		if( code.equals( "ERROR" ) ) { 
			close( body );
			return;
		}
		if( code.equals( "001" ) ) {
			// The first parameter of the welcome numeric is the nick the server accepted, so later
			// own-nick comparisons use it.
			nick = to;
			return;
		}
		if( code.equals( "004" ) ) {
			// we are logged on now...so ask for the nickname, if we are 'lurking'
			boolean doWeAskNick = lurk & isGuest(nick);
			askNick( doWeAskNick );
			sendJoin();
			return;
		}
		if( code.equals( "005" ) ) {
			// read the flood delay from the server's FLG= flag
			StringTokenizer stok = new StringTokenizer(allparms);
			while (stok.hasMoreTokens()) {
		        String proto = stok.nextToken();
		        if (!proto.startsWith("FLG="))
		        	continue;
		        String serverFlags = proto.substring(4);
		        StringTokenizer stk = new StringTokenizer(serverFlags, ",");
		        if (stk.countTokens() == 2) {
			        stk.nextToken(); // first flag is not used
			        String time = stk.nextToken();
			        try {
			        	int delay = Integer.parseInt(time);
			        	floodDelay = delay*100;
			        } catch (NumberFormatException nfe) {
			        	floodDelay = 0;
			        }
		        }
		        break;
			}
			return;
		}
		if( code.equals( "305" ) ) {
			addText( "*** You are no longer marked away" );
		} else if( code.equals( "306" ) ) {
			addText( "*** You are now marked away (" + body + ")" );
		} else if( code.equals( "311" ) ) {
			// Whois and whowas replies: parms[0] is the nick being asked about, since to holds our
			// own nick.
			addText( parms[0] + " is " + parms[1] + "@" + parms[2] + " (" + body + ")" );
		} else if( code.equals( "312" ) ) {
			addText( parms[0] + " is on IRC via " + parms[1] + " :" + body );
		} else if( code.equals( "313" ) ) {
			addText( parms[0] + " :" + body );
		} else if( code.equals( "314" ) ) {
			addText( parms[0] + " was " + parms[1] + "@" + parms[2] + " (" + body + ")" );
		} else if( code.equals( "317" ) ) {
			addText( parms[0] + " :" + parms[1] + " " + body );
		} else if( code.equals( "319" ) ) {
			addText( parms[0] + " is in " + body );
		} else if( code.equals( "328" ) ) {
			addText( "*** For more information about "+parms[0]+", go to "+parms[1] );
		} else if( code.equals( "331" ) || code.equals( "332" ) ) {
			// For topic numerics parms[0] is the channel, so both the log and the topic label name
			// it.
			addText( "Topic for " + parms[0] + " : " + body );
			topic.setText( parms[0] + " : " + body );
		} else if( code.equals( "432" ) || code.equals( "433" ) ) {
		    // The nick was rejected; parms[0] holds it. Trailing digits are split off and
		    // incremented: "alice7" sends "NICK alice8", and "bob" has no number, keeps num at 1
		    // and sends "NICK bob1". Guest names skip this.
		    if (makeUniqueNick && !parms[0].toUpperCase().startsWith("GUEST")) {
		        String number = "";
		        String oldNick = parms[0];
		        String newNick = "";
		        // split the nick into its name part and trailing number
		        for( int i=oldNick.length()-1; ; i-- ) {
		            // Stops without sending anything when the scan reaches the first character,
		            // e.g. for "x99" or a one-letter nick.
		            if( i <= 0 ) return;
					char c=oldNick.charAt(i);
		            if (Character.isDigit(c)) {
		                number=c+number;
		            } else {
		                newNick=oldNick.substring(0,i+1);
		                break;
		            }
		        }
		        int num = 1;
		        try {
			        num = Integer.parseInt(number)+1;
		        } catch (NumberFormatException nfe) {
		        }
		        writeLine( "NICK " + newNick + num);
		    } else {
				// we could not set the nickname for some reason, ask for the nickname
				cardLayout.show( inputPanel, "send" );
				askNick( true );
				addText( "*** " + parms[0] + ": " + body );

		    }

		} else if( code.equals( "PING" ) ) {
			// The reply echoes the ping body unchanged.
			writeLine( "PONG " + body );
			return;
		} else if( code.equals( "TOPIC" ) ) {
			topic.setText( to + " : " + body );
		} else if( code.equals( "NICK" ) ) {
			if( from.equalsIgnoreCase( nick ) ) {
				// Servers may send the new nick either as the first parameter or as the trailing
				// body.
				nick = ( to != null ) ? to : body;
				
				// asks for a new nickname if we are lurking.
				boolean doWeAskNick = lurk & isGuest(nick);
				askNick( doWeAskNick );
				addText( "*** You are now known as " + nick );
			}
		} else if( code.equals( "JOIN" ) ) {
			// The channel is taken from the first parameter, or from the body when the server
			// sends it as trailing text.
			String joinRoom = to;
			if (joinRoom==null) {
				joinRoom= body;
			}
			if( from.equalsIgnoreCase( nick ) ) {
				// Joining a different room parts the current one first, so the client stays in a
				// single room.
				if( room != null && room.length() > 0 && !room.equalsIgnoreCase( joinRoom ) ) {
					writeLine( "part " + room );
				}
				room = joinRoom;
				addText( "*** You have joined " + joinRoom );
			}
		} else if( code.equals( "PART" ) ) {
			if( from.equalsIgnoreCase( nick ) ) {
				// The room is cleared only when the channel left is the current one.
				if( to.equalsIgnoreCase( room ) ) {
					room = "";
					topic.setText( "" );
				}
				addText( "*** You have left " + to + " (" + body + ")" );
			}
		} else if( code.equals( "QUIT" ) ) {
				if( from.equalsIgnoreCase( nick ) ) {
					close("You have disconnected from the server");
				}
		} else if( code.equals( "KICK" ) ) {
			// For KICK, to is the channel and parms[0] the nick removed.
			if( parms[0].equalsIgnoreCase( nick ) ) {
				if( to.equalsIgnoreCase( room ) ) {
					room = "";
				}
				addText( "*** You have been kicked from " + to + " by " + from + " (" + body + ")" );
			}

		} else if( code.equals( "PRIVMSG" ) ) {
			// substring(7, length-1) drops the \001ACTION marker and the closing \001, keeping the
			// leading space: "\001ACTION waves\001" shows as "* bob waves".
			if( body.startsWith("\001ACTION") ) {
				if( to.equalsIgnoreCase( nick ) ) {
					addText( "*** "+from+body.substring(7,body.length()-1) );
				} else {
					addText( "* "+from+body.substring(7,body.length()-1) );
				}
			} else if( body.startsWith("\001SOUND") ) {
				// The first token is the marker, the second the sound file name, and nextToken("")
				// returns the rest of the line as the message.
				String txt = body.trim();
				StringTokenizer st = new StringTokenizer(txt);
				String file = null;
				String msg = "";
				if( st.hasMoreTokens() ) st.nextToken();
				if( st.hasMoreTokens() ) file = st.nextToken();
				if( st.hasMoreTokens() ) msg = st.nextToken("");
				addText( "* "+from+" "+msg );
			} else if( to.equalsIgnoreCase( nick ) ) {
				addText( "*"+from+"* "+body );
			} else {
				addText( "<"+from+"> "+body );
			}
		} else if( code.equals( "MODE" ) ) {
			if (!onlyShowChat)
				addText ("* "+from+" changes modes for "+to+" to "+allparms);
		} else if( code.equals( "INVITE" ) ) {
			addText ("*** You have been invited to "+body+" by "+from+".  Type /join "+body+" to join the channel");
		} else if( code.equals( "NOTICE" ) ) {

			// Server notices starting with FURL open a page: the words after the 13-character
			// prefix fill p, the second word is the URL and the third the target frame, which
			// defaults to "_blank". FURL and NewsFlash notices are never logged.
			if( fromServer ) {
				if( body.startsWith("*** FURL --- ") ) {
					String[] p = { null, null, "_blank" };
					if( body.length() > 13 ) {
						String st = body.substring(13);
						for( int n=0; n<p.length; n++ ) {
							sep = st.indexOf( " " );
							if( sep == -1 ) {
								p[ n ] = st;
								break;
							}
							p[ n ] = st.substring( 0, sep );
							st = st.substring( sep+1 );
						}

						try {
							getAppletContext().showDocument( new URL(p[1]), p[2] );
						} catch( MalformedURLException e ) {}
						return;
					}
					return;
				} else if( body.startsWith("*** NewsFlash --- ") ) {
					return;
				}
			}
			addText( "-"+from+"- "+body );
		} else {
			// Unhandled server lines are shown as their parameters plus body, only when
			// onlyShowChat is false.
			if( fromServer ) {
				String msg = "*** ";
				for( int pi = 0 ; pi < 8; pi++) {
					if( parms[pi] != null ) msg += parms[pi]+" ";
				}
				if (!onlyShowChat)
					addText( msg+body );
			}
		}

	}

	// Test to see if the name is a guest name or not.
	private boolean isGuest(String name) {
	    // "Guest" in any case is a guest name, and so is "Guest" followed by an integer: "guest42"
	    // is, "GuestX" is not.
	    if (name!=null) {
	        if (name.equalsIgnoreCase("GUEST"))
	            return true;
	        if (name.toUpperCase().startsWith("GUEST") && name.length() > 5) {
	        	try {
	        		Integer.parseInt(name.substring(5));
	        		return true;
	        	} catch (NumberFormatException nfe) {
	        	}
	        }
	    }
	    return false;
	}

	// Sends a join to the server
	private void sendJoin() {

		// Builds "room key", or just the key if room is empty, and sends it through output() so
		// the JOIN branch formats it: room "#a" with key "k" writes "join #a k".
		String str = "";

		// Write the join
		if( connected ) {
			if( room.length() > 0) {
				str += room;
			}
			if( key != null && key.length()> 0 ) {
				str = str + " " + key;
			}
			if( str.length() > 0 ) {
				output( "/join "+str );
			}
		}

	}
	
	// checks the channel name and if it does not start with '+','#' or '&',
	// add a # symbol.
	private String getValidChannelName(String Channel) {
		// Null and empty names are returned unchanged; "lobby" becomes "#lobby".
		if ( Channel == null || Channel.length() <= 0 )
			return Channel;
		if ( "&+#".indexOf(Channel.charAt( 0 )) == -1 ) { 
			Channel = "#" + Channel;
		}
		return Channel;
	}
	
	// ask for a nickname
	private void askNick(boolean b) {
		// Shows the nickname card with focus when b is true, otherwise the send card with focus on
		// the message field.
		cardLayout.show( inputPanel, b ? "nick" : "send" );
		if(b) {
			nickInput.requestFocus();
		} else {
			input.requestFocus();
		}
	}

	// Add text to edit window
	private void addText( String str ) {
		// Manual wrapping: each pass appends the longest piece of the remaining text that fits,
		// then continues with the rest as an indented line.
		if( mustWordWrap ) {
			if( str != null ) {
				str = stripMIRCCodes( str );
				int indent = 0;
				String indentStr = "";
				// The width of 'a' estimates how many characters an overlong piece exceeds the
				// limit by.
				int typical = fontMetrics.charWidth('a');
				int textWidth = 100;
			
				// Keeps a 30-pixel margin inside the text area; 100 pixels is used only if the
				// text area is missing.
				if( text != null ) textWidth = text.size().width-30;
			
				while( str.length() > 0 ) {
		
					// The whole remainder fits, so it is appended and wrapping ends.
					if( fontMetrics.stringWidth( indentStr+str ) < ( textWidth - indent ) ) {
						text.appendText( indentStr+str+"\n" );
						int length = text.getText().length(); 
						// Selecting past the end moves the caret to the end so the newest line is
						// in view.
						text.select(length+100, length+100);                              
                  return;
					}
		
					String sf = str;
		
					int ch = str.length();
					int sfwidth;
					// Cuts at a space near the estimated overflow: 60 pixels too wide with 6-pixel
					// characters searches for a space at or before ten characters from the end.
					// With no space left, one character is cut per pass.
					while( ( sfwidth =  fontMetrics.stringWidth( indentStr+sf ) ) > ( textWidth - indent ) ) {
						if( ( ch = sf.lastIndexOf( " " ) ) == -1 ) {
							ch = sf.length() - 1;
						} else {
							
							int overchars = ( sfwidth - ( textWidth - indent ) ) / typical;
							int ch2;
							if( ( ch2 = sf.lastIndexOf( " ", sf.length() - overchars ) ) != -1 ) {
								ch = ch2;
							}
						}
						sf = sf.substring( 0, ch );
					}
		
					// When nothing fits, the remainder is appended unwrapped rather than looping
					// forever.
					if( sf.length() == 0 ) {
						text.appendText( indentStr+str+"\n" );
						int length = text.getText().length(); 
						text.select(length+100, length+100);                              
                  return;
					}
		
					text.appendText( indentStr+sf+"\n" );
					int length = text.getText().length(); 
					text.select(length+100, length+100);                              
		
					// The rest begins at the cut point, so its leading space is kept.
					if( ch < str.length() )
						str = str.substring( ch );
					else 
						str = "";
					// Continuation lines start with five spaces, and their width is also taken off
					// the limit.
					indentStr = "     ";
					indent = fontMetrics.stringWidth( indentStr );
		
				}
			}
		} else {
			// The TextArea wraps by itself in this mode; only the mIRC codes are removed.
			text.appendText( stripMIRCCodes(str)+"\n" );
		}
	}

	// Set a status message
	private void message( String str ) {
        // In debug mode status messages also go to standard output.
        if (debug)
        	System.out.println( str );
		message.setText( str );
	}

	////////////////////////////////////////////////////////////////////////////
	// Handle parameter reading
	////////////////////////////////////////////////////////////////////////////

	private String getStringParameter( String parm, String def ) {
		String ret;
		// A missing parameter yields the default, which may be null.
		if( ( ret = getParameter( parm ) ) == null ) ret = def;
		return ret;
	}

	private int getIntParameter( String parm, int def ) {
		int ret = def;
		String str;
		if( ( str = getParameter( parm ) ) != null ) {
			try {
				// A value that is not an integer falls back to the default.
				ret = Integer.parseInt( str );
			} catch( Exception e ) {
				ret = def;
			}
		}
		return ret;
	}

	private boolean getBoolParameter( String parm, boolean def ) {
		boolean ret = def;
		String str;
		if( ( str = getParameter( parm ) ) != null ) {
			// Any present value other than "true" in any case gives false, not the default.
			ret = new Boolean( str ).booleanValue();
		}
		return ret;
	}

	private Color getColorParameter( String parm, Color def ) {
		Color ret = def;
		String str;
		if( ( str = getParameter( parm ) ) != null ) {
			try {
				// The value is read as hexadecimal RGB, e.g. "ff0000" for red; bad input keeps the
				// default.
				ret = new Color( Integer.parseInt( str, 16 ) );
			} catch( Exception e ) {
				ret = def;
			}
		}
		return ret;
	}

	/**
	 * Name and size default to the current font, style to plain; the style text is scanned for
	 * BOLD and ITALIC in any case, so "bold italic" sets both.
	 */
	private Font getFontParameter( String nameparm, String styleparm, String sizeparm, Font def ) {
		String fontname = def.getName();
		String str;
		int fontsize = def.getSize();
		int fontstyle = Font.PLAIN;

		fontsize = getIntParameter( sizeparm, fontsize );
		str = getStringParameter( styleparm, "PLAIN" ).toUpperCase();
		if( str.indexOf( "BOLD" ) != -1 ) fontstyle |= Font.BOLD;
		if( str.indexOf( "ITALIC" ) != -1 ) fontstyle |= Font.ITALIC;
		fontname = getStringParameter( nameparm, fontname );

		return new Font( fontname, fontstyle, fontsize );
	}
	
	/**
	 * Single-character codes are removed everywhere in one call each; COLOR and IMAGE are looped
	 * because each helper call removes only the first occurrence with its arguments.
	 */
	private static String stripMIRCCodes(String s) {
		String newstr = s;
		if( newstr.indexOf( BOLD ) != -1 )
			newstr = removeSubstring(newstr, String.valueOf( BOLD ));
		if( newstr.indexOf( NORMAL ) != -1 )
			newstr = removeSubstring(newstr, String.valueOf( NORMAL ));
		if( newstr.indexOf( REVERSE ) != -1 )
			newstr = removeSubstring(newstr, String.valueOf( REVERSE ));
		if( newstr.indexOf( UNDERLINE ) != -1 )
			newstr = removeSubstring(newstr, String.valueOf( UNDERLINE ));
		if( newstr.indexOf( URL ) != -1 )
			newstr = removeSubstring(newstr, String.valueOf( URL ));
		while( newstr.indexOf( COLOR ) != -1 ) {
			newstr = stripColorCodes(newstr);
		}
		while( newstr.indexOf( IMAGE ) != -1 ) {
			newstr = stripImageCodes(newstr);
		}
		return newstr;
	}		
	
	/**
	 * Removes the first color code with up to two digits, an optional comma and up to two more
	 * digits: the code followed by "4,12text" leaves "text". A second comma ends the code and is
	 * kept.
	 */
	private static String stripColorCodes(String s) {
		String newStr = s;

		int colorIndex = newStr.indexOf( COLOR );
		boolean firstcomma = false;
		int digits = 0;

		if( colorIndex == -1 )
			return newStr;

		// A color code at the very end is simply dropped.
		if( colorIndex == newStr.length()-1 )
			return newStr.substring(0, newStr.length()-1);

		// A code not followed by a digit removes only the code character.
		if( !Character.isDigit( newStr.charAt( colorIndex+1 ) ) ) 
			return removeSubstring( newStr, colorIndex, colorIndex+1 );
		
		for( int i=colorIndex+1; i<newStr.length(); i++ ) {
			char c = newStr.charAt(i);
			boolean commafound = ( c == ',' );
			boolean numeric = ( Character.isDigit(c) || commafound );
			if( commafound && !firstcomma ) {
				firstcomma = true;
				commafound = false;
				digits = 0;
			}
			// Each color number has at most two digits; a third starts the text.
			if( !numeric || commafound || ( Character.isDigit(c) && ++digits > 2 ) ) {
				return removeSubstring( newStr, colorIndex, i );
			}
		}
		return removeSubstring( newStr, colorIndex, newStr.length() );
	}
	
	/**
	 * Removes the first image code through the next one inclusive, or to the end of the text when
	 * there is no closing code.
	 */
	private static String stripImageCodes(String s) {
		String newStr = s;

		int imIndex = newStr.indexOf( IMAGE );
		boolean firstcomma = false;

		if( imIndex == -1 ) 
			return newStr;

		if( imIndex == newStr.length()-1 ) 
			return newStr.substring(0, newStr.length()-1);

		// Remove everything up to and including the closing image code
		for( int i=imIndex+1; i<newStr.length(); i++ ) {
			char c = newStr.charAt(i);
			if( c == IMAGE ) {
				return removeSubstring( newStr, imIndex, i+1 );
			}
		}
		return removeSubstring( newStr, imIndex, newStr.length() );
	}  
	
	/**
	 * Removes every occurrence, searching again from the start after each cut.
	 */
	private static String removeSubstring(String s, String sub) {
		String newStr = s;
		int occ = -1;
		while (( occ = newStr.indexOf( sub ) ) != -1 ) {
			newStr = newStr.substring( 0, occ ) + newStr.substring( occ+sub.length() );
		}
		return newStr;
	}

	/**
	 * Returns s unchanged when st is past e or when either index is out of range.
	 */
	private static String removeSubstring( String s, int st, int e ) {
		String newStr = s;
		if( st > e ) return s;
		try {
			newStr = newStr.substring( 0, st ) + newStr.substring( e );
		} catch( Exception ex ) {}
		return newStr;
	}

}
