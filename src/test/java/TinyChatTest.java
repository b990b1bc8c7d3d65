import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Runs TinyChat as its host does (stub, context, a Frame with a font, init() and start()) and plays
 * its chat server on a loopback ServerSocket.
 */
public class TinyChatTest {

	/**
	 * The page URL holds a space, and REFERRER is the same URL with an underscore in its place;
	 * the guest, user and nick lines are expected to carry that second form.
	 */
	private static final String PAGE = "http://127.0.0.1/chat/my page.html";
	private static final String REFERRER = "http://127.0.0.1/chat/my_page.html";

	private final Map<String, String> params = new HashMap<>();
	/**
	 * A Vector is synchronized, which matters because the context proxy may be called from
	 * TinyChat's thread while the test thread reads the list.
	 */
	private final List<String> shown = new Vector<>();	// showDocument calls, as "url window"
	private ServerSocket server;
	private Socket client;
	private BufferedReader in;
	private PrintStream out;
	private TinyChat chat;
	private Frame frame;

	/**
	 * Condition for await(); it may throw because the checks read fields by reflection.
	 */
	private interface Check { boolean ok() throws Exception; }

	// Starts the applet with room "room" and the given name/value parameters, and takes its
	// connection unless connect is false
	private void start( String... nameValues ) throws Exception {
		// Port 0 lets the system pick a free port, and that port reaches TinyChat as its "port"
		// parameter. The backlog lets a reconnect wait in the queue until the test calls accept().
		server = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress() );
		params.put( "port", "" + server.getLocalPort() );
		params.put( "room", "room" );
		// Arguments come in name/value pairs and are applied after the defaults, so a test can
		// override "room" or "port".
		for( int i = 0; i < nameValues.length; i += 2 ) params.put( nameValues[i], nameValues[i+1] );
		// Only showDocument is recorded, and every method of this context returns null.
		AppletContext context = (AppletContext) Proxy.newProxyInstance( getClass().getClassLoader(),
			new Class<?>[] { AppletContext.class }, ( proxy, method, args ) -> {
				if( method.getName().equals( "showDocument" ) ) shown.add( args[0] + " " + args[1] );
				return null;
			} );
		URL page = new URL( PAGE ), code = new URL( "http://127.0.0.1/chat/" );
		chat = new TinyChat();
		chat.setStub( new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return page; }
			public URL getCodeBase() { return code; }
			public String getParameter( String name ) { return params.get( name ); }
			public AppletContext getAppletContext() { return context; }
			public void appletResize( int width, int height ) {}
		} );
		// The Frame is never shown; it gives the applet a parent, and so a font, before init()
		// runs.
		frame = new Frame();
		frame.setFont( new Font( "Dialog", Font.PLAIN, 12 ) );
		frame.add( chat );
		chat.init();
		chat.start();
		// With connect=false, TinyChat is expected not to connect by itself, so the test decides
		// when to accept.
		if( !"false".equals( params.get( "connect" ) ) ) accept();
	}

	private void accept() throws Exception {
		// The five-second timeouts on accept and on reads make a missing connection or line fail
		// with SocketTimeoutException instead of hanging the test.
		server.setSoTimeout( 5000 );
		client = server.accept();
		client.setSoTimeout( 5000 );
		in = new BufferedReader( new InputStreamReader( client.getInputStream() ) );
		out = new PrintStream( client.getOutputStream() );
	}

	private String read() throws Exception {
		// Gives null once TinyChat closes the connection, and destroySendsQuitAndCloses relies on
		// that.
		return in.readLine();
	}

	private void send( String line ) {
		out.print( line + "\r\n" );
		out.flush();
	}

	// Plays the server's part of a login, up to TinyChat's join of its room
	private void login( String nick ) throws Exception {
		send( ":srv 001 " + nick + " :Welcome" );
		// The following loop skips whatever TinyChat sends before its join, such as its guest or
		// nick line.
		send( ":srv 004 " + nick + " srv x" );
		while( !read().startsWith( "join" ) );
	}

	// Types into one of TinyChat's fields when text is given, then fires its action as AWT does
	private void act( String name, String text ) throws Exception {
		Component c = (Component) field( name );
		if( text != null ) ((TextField) c).setText( text );
		// dispatchEvent runs the component's action listeners on the test thread before it
		// returns, so a test can read the resulting line right away. When text is null, name can
		// refer to a button, which is why the TextField cast happens only when text is given.
		c.dispatchEvent( new ActionEvent( c, ActionEvent.ACTION_PERFORMED, "" ) );
	}

	private Object field( String name ) throws Exception {
		// getDeclaredField sees only fields declared in TinyChat itself, and a renamed field fails
		// with NoSuchFieldException.
		Field f = TinyChat.class.getDeclaredField( name );
		f.setAccessible( true );
		return f.get( chat );
	}

	private String text() throws Exception {
		return ((TextArea) field( "text" )).getText();
	}

	private String label( String name ) throws Exception {
		return ((Label) field( name )).getText();
	}

	// The input card shown: connect, nick or send
	private String card() throws Exception {
		// The panel's components are expected in the order connect, nick, send, and only the card
		// on show reports isVisible(); if none is visible, the result is null.
		Component[] cards = ((Panel) field( "inputPanel" )).getComponents();
		String[] names = { "connect", "nick", "send" };
		for( int i = 0; i < cards.length; i++ ) if( cards[i].isVisible() ) return names[i];
		return null;
	}

	private void await( Check check ) throws Exception {
		// Evaluates the check every 20 ms for up to 5 s. When time runs out, the failure message
		// carries the chat text.
		for( long end = System.currentTimeMillis() + 5000; !check.ok(); Thread.sleep( 20 ) )
			assertTrue( "timed out; text: " + text(), System.currentTimeMillis() < end );
	}

	@After
	public void stopHost() throws Exception {
		// destroy() is expected to send "quit" on the open connection. Closing the server last
		// frees its port.
		chat.stop();
		chat.destroy();
		frame.dispose();
		server.close();
	}

	@Test
	public void guestLoginTakesItsNickAndJoinsTheRoom() throws Exception {
		// With no nick parameter, TinyChat is expected to open with "guest" and the page. It
		// should take Guest3 from the 001 reply and put the key after the room in its join.
		start( "key", "k1" );
		assertEquals( "guest " + REFERRER, read() );
		send( ":srv 001 Guest3 :Welcome" );
		send( ":srv 004 Guest3 srv x" );
		assertEquals( "join #room k1", read() );
		await( () -> "send".equals( card() ) );
		act( "input", "hi" );
		assertEquals( "privmsg #room :hi", read() );
		// TinyChat is expected to echo its own message locally as "<nick> text".
		assertEquals( "<Guest3> hi\n", text() );
	}

	@Test
	public void nickLoginWaitsForTheConnectButton() throws Exception {
		start( "connect", "false", "nick", "bob", "user", "j doe", "name", "Jo Doe", "password", "pw" );
		// A 1 ms accept only checks that no connection is already queued.
		server.setSoTimeout( 1 );
		try {
			server.accept();
			fail( "connected before Connect was pressed" );
		} catch( SocketTimeoutException e ) {}
		// A socket opened midway through connect(), before running is set, outlasts the idle reader
		chat.connect( "127.0.0.1", server.getLocalPort() );
		accept();
		// Waiting 1.5 s without a line shows that the new connection stays open.
		client.setSoTimeout( 1500 );
		try {
			fail( "the idle reader closed the new connection: " + read() );
		} catch( SocketTimeoutException e ) {}
		// Pressing Connect is expected to quit the open connection and start a fresh login on a
		// new one.
		act( "connect", null );
		assertEquals( "quit", read() );
		accept();
		assertEquals( "pass pw", read() );
		String user = read();
		// The space in "j doe" should become an underscore. The fields between the user name and
		// the page are not checked.
		assertTrue( user, user.startsWith( "user j_doe " ) && user.endsWith( " " + REFERRER + " :Jo Doe" ) );
		assertEquals( "nick bob " + REFERRER, read() );
	}

	@Test
	public void connectButtonReconnectsAfterTheServerDrops() throws Exception {
		start();
		login( "Guest1" );
		client.close();
		await( () -> "connect".equals( card() ) );
		// After the drop, the message should end with a blank line.
		assertEquals( "You have disconnected from the server\n\n", text() );
		act( "connect", null );
		accept();
		assertEquals( "guest " + REFERRER, read() );
	}

	@Test
	public void typedTextGoesToTheRoom() throws Exception {
		start( "nick", "bob" );
		login( "bob" );
		// An empty input should send nothing, since the next line read is the one sent from the
		// send button, which takes the text in input.
		act( "input", "" );
		((TextField) field( "input" )).setText( "hello all" );
		act( "send", null );
		assertEquals( "privmsg #room :hello all", read() );
		assertEquals( "<bob> hello all\n", text() );
	}

	@Test
	public void commandsGoOutByTheirRules() throws Exception {
		start();
		login( "Guest1" );
		act( "input", "/msg bob hi there" );
		assertEquals( "privmsg bob :hi there", read() );
		// "/msg" with no text should send nothing, because the next line read comes from the /me
		// command.
		act( "input", "/msg bob" );
		act( "input", "/me #room waves" );
		assertEquals( "privmsg #room :\001ACTION waves\001", read() );
		act( "input", "/sound +snd ding.wav hear" );
		assertEquals( "privmsg +snd :\001SOUND ding.wav hear\001", read() );
		// A channel named without '#' should be given one.
		act( "input", "/join lobby" );
		assertEquals( "join #lobby", read() );
		act( "input", "/away gone" );
		assertEquals( "away gone", read() );
		assertEquals( "*Guest1->bob* hi there\n* Guest1 waves\n*->+snd *** Guest1 ding.wav hear\n", text() );
		// /clear empties the text area locally without writing to the server.
		act( "input", "/clear" );
		assertEquals( "", text() );
		act( "input", "/quit" );
		assertEquals( "quit", read() );
		// A QUIT for TinyChat's own nick should bring back the connect card.
		send( ":Guest1!g@h QUIT :bye" );
		await( () -> label( "message" ).equals( "You have disconnected from the server" ) );
		assertEquals( "connect", card() );
	}

	@Test
	public void userCommandsCanBeTurnedOff() throws Exception {
		start( "allowusercommands", "false" );
		login( "Guest1" );
		// With commands off, "/away gone" writes nothing, while "/QUIT" goes out with its case
		// kept.
		act( "input", "/away gone" );
		act( "input", "hi" );
		assertEquals( "privmsg #room :hi", read() );
		act( "input", "/QUIT" );
		assertEquals( "QUIT", read() );
	}

	@Test
	public void takenNickAsksForAnother() throws Exception {
		start( "nick", "bob" );
		// Discards the two lines TinyChat opens a nick login with.
		read();
		read();
		send( ":srv 433 * bob :Nickname is already in use" );
		await( () -> "nick".equals( card() ) );
		act( "nickInput", "carol" );
		assertEquals( "nick carol", read() );
		// The 433 reply is shown with the refused nick in front of its text.
		assertEquals( "*** bob: Nickname is already in use\n", text() );
	}

	@Test
	public void uniqueNickRetriesWithTheNextNumberButNotForGuests() throws Exception {
		start( "nick", "bob7", "makeuniquenick", "true" );
		read();
		read();
		send( ":srv 433 * bob7 :Nickname is already in use" );
		// bob7 is refused, so the trailing number goes up by one and the retry is sent as "NICK
		// bob8". A refused Guest5 should not be retried but should ask for a nick instead.
		assertEquals( "NICK bob8", read() );
		send( ":srv 433 * Guest5 :Nickname is already in use" );
		await( () -> "nick".equals( card() ) );
	}

	@Test
	public void lurkingGuestIsAskedForANick() throws Exception {
		// Even a logged-in guest should be shown the nick card when lurk is set.
		start( "lurk", "true" );
		login( "Guest4" );
		await( () -> "nick".equals( card() ) );
		act( "nickInput", "dave" );
		assertEquals( "nick dave", read() );
		send( ":Guest4!g@h NICK :dave" );
		await( () -> text().equals( "*** You are now known as dave\n" ) );
		assertEquals( "send", card() );
		// The NICK lines are sent with and without ':', and both should be recognised.
		send( ":dave!g@h NICK erin" );
		await( () -> text().endsWith( "*** You are now known as erin\n" ) );
	}

	@Test
	public void incomingChatIsShownWithoutFormatCodes() throws Exception {
		start();
		login( "Guest1" );
		// The control codes around hi, all and ok, including the digits after \003, are expected
		// to be stripped.
		send( ":bob!b@h PRIVMSG #room :\002hi\002 \00304,12all\003 \037ok\037" );
		send( ":bob!b@h PRIVMSG Guest1 :psst" );
		send( ":bob!b@h PRIVMSG #room :\001ACTION waves\001" );
		send( ":bob!b@h PRIVMSG Guest1 :\001ACTION nods\001" );
		send( ":bob!b@h PRIVMSG #room :\001SOUND ding.wav hear\001" );
		send( ":bob!b@h NOTICE Guest1 :note" );
		send( ":Guest1!g@h JOIN :#other" );
		// TinyChat's own JOIN to another channel should make it part #room.
		assertEquals( "part #room", read() );
		send( ":Guest1!g@h PART #room :bye" );
		send( ":bob!b@h KICK #other Guest1 :out" );
		send( ":Guest1!g@h NICK :Guest2" );
		send( ":bob!b@h INVITE Guest2 :#x" );
		send( ":srv 306 Guest2 :gone" );
		send( ":srv 305 Guest2 :back" );
		send( ":srv 311 Guest2 bob b h * :Bob B" );
		send( ":srv 319 Guest2 bob :#other" );
		send( ":srv 331 Guest2 #x :No topic is set" );
		send( ":srv 332 Guest2 #y :sunny" );
		send( ":bob!b@h MODE #y +o bob" );
		send( ":srv 999 Guest2 odd :line" );
		send( ":bob!b@h TOPIC #y :rain" );
		send( ":bob!b@h PRIVMSG #y :end" );
		await( () -> text().endsWith( "<bob> end\n" ) );
		// The SOUND line loses its file name and keeps two spaces. The MODE and 999 lines show
		// nothing, and TOPIC changes only the topic label.
		assertEquals( "<bob> hi all ok\n*bob* psst\n* bob waves\n*** bob nods\n* bob  hear\n-bob- note\n"
			+ "*** You have joined #other\n*** You have left #room (bye)\n"
			+ "*** You have been kicked from #other by bob (out)\n*** You are now known as Guest2\n"
			+ "*** You have been invited to #x by bob.  Type /join #x to join the channel\n"
			+ "*** You are now marked away (gone)\n*** You are no longer marked away\nbob is b@h (Bob B)\n"
			+ "bob is in #other\nTopic for #x : No topic is set\nTopic for #y : sunny\n<bob> end\n", text() );
		assertEquals( "#y : rain", label( "topic" ) );
	}

	@Test
	public void modesAndOtherServerLinesShowWhenNotOnlyChat() throws Exception {
		start( "onlyshowchat", "false" );
		login( "Guest1" );
		send( ":bob!b@h MODE #room +o bob" );
		send( ":srv 999 Guest1 odd :line" );
		// With onlyshowchat off, MODE lines and unknown numerics are shown.
		await( () -> text().endsWith( "*** odd line\n" ) );
		assertEquals( "* bob changes modes for #room to +o bob \n*** odd line\n", text() );
	}

	@Test
	public void pingIsAnsweredAndErrorDisconnects() throws Exception {
		start();
		login( "Guest1" );
		send( "PING :x1" );
		// PONG should carry the PING token without its ':'.
		assertEquals( "PONG x1", read() );
		send( "ERROR :Closing link" );
		await( () -> label( "message" ).equals( "Closing link" ) );
		assertEquals( "connect", card() );
	}

	@Test
	public void serverNoticesOpenPagesAndShowNothing() throws Exception {
		start();
		login( "Guest1" );
		send( ":srv NOTICE Guest1 :*** FURL --- info http://localhost/news win1" );
		send( ":srv NOTICE Guest1 :*** NewsFlash --- big news" );
		send( ":bob!b@h NOTICE Guest1 :*** FURL --- n http://localhost/bob w" );
		// Bob's notice is sent last, so once the text is not empty the two server notices have
		// also been handled. The FURL notice from srv opens its page, and NewsFlash shows nothing.
		await( () -> text().length() > 0 );
		assertEquals( "[http://localhost/news win1]", shown.toString() );
		assertEquals( "-bob- *** FURL --- n http://localhost/bob w\n", text() );
	}

	@Test
	public void parametersSetColoursAndFont() throws Exception {
		// A bg value that is not hex is expected to fall back to white.
		start( "connect", "false", "fg", "ff0000", "bg", "nothex", "font", "Serif", "style", "bolditalic", "size", "20" );
		assertEquals( new Color( 0xff0000 ), chat.getForeground() );
		assertEquals( Color.white, chat.getBackground() );
		assertEquals( new Font( "Serif", Font.BOLD | Font.ITALIC, 20 ), chat.getFont() );
	}

	@Test
	public void destroySendsQuitAndCloses() throws Exception {
		start();
		read();
		chat.destroy();
		assertEquals( "quit", read() );
		// Every further line until the close must be "quit", including the one from the second
		// destroy() in stopHost().
		for( String line; ( line = read() ) != null; ) assertEquals( "quit", line );
	}
}
