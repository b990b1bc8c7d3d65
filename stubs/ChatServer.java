// Stand-in for TinyChat's chat server, which can't be had: a plain IRC-style server on this machine
// that handles only the lines TinyChat sends and reads, between the clients connected to it.
// Lines typed on its standard input go to every registered client as they are (the server's pushes).
// Start: java stubs/ChatServer.java [port] [password]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ChatServer {

	static final Object lock = new Object();
	static final Map<String, Client> nicks = new HashMap<>();		// by upper-case nick
	static final Map<String, Channel> channels = new HashMap<>();	// by upper-case name
	static String password;

	public static void main( String[] args ) throws IOException {
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : 6667;
		password = args.length > 1 ? args[1] : null;
		ServerSocket listener = new ServerSocket( port, 50, InetAddress.getLoopbackAddress() );
		System.out.println( "ChatServer stand-in listening on " + listener.getLocalSocketAddress() );
		Thread console = new Thread( () -> {
			BufferedReader stdin = new BufferedReader( new InputStreamReader( System.in ) );
			try {
				for( String line; ( line = stdin.readLine() ) != null; ) {
					synchronized( lock ) {
						for( Client c : nicks.values() ) if( c.registered ) c.send( line );
					}
				}
			} catch( IOException e ) {}
		} );
		console.setDaemon( true );
		console.start();
		while( true ) new Client( listener.accept() ).start();
	}

	static class Channel {
		String name;
		String topic;
		Set<Client> members = new LinkedHashSet<>();
		Channel( String name ) { this.name = name; }
		void send( String line ) { for( Client c : members ) c.send( line ); }
	}

	static class Client extends Thread {
		Socket socket;
		PrintWriter out;
		String pass, nick, user, real, host;
		boolean registered;

		Client( Socket socket ) throws IOException {
			this.socket = socket;
			out = new PrintWriter( socket.getOutputStream() );
			host = socket.getInetAddress().getHostAddress();
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
				for( String line; ( line = in.readLine() ) != null && !socket.isClosed(); ) {
					System.out.println( "<- " + line );
					synchronized( lock ) { handle( line ); }
				}
			} catch( IOException e ) {}
			synchronized( lock ) { quit( "Connection closed" ); }
		}

		void send( String line ) {
			out.print( line + "\r\n" );
			out.flush();
		}

		void reply( String code, String text ) { send( ":srv " + code + " " + nick + " " + text ); }

		String prefix() { return ":" + nick + "!" + user + "@" + host; }

		// Everyone who shares a channel with this client, this client included
		Set<Client> peers() {
			Set<Client> peers = new LinkedHashSet<>();
			peers.add( this );
			for( Channel ch : channels.values() ) if( ch.members.contains( this ) ) peers.addAll( ch.members );
			return peers;
		}

		void handle( String line ) {
			String[] w = line.split( " +" );
			String cmd = w[0].toUpperCase();
			String a1 = w.length > 1 ? w[1] : "", a2 = w.length > 2 ? w[2] : "";
			Channel ch = channels.get( a1.toUpperCase() );		// the channel named by the first argument
			Client to = nicks.get( a1.toUpperCase() );			// the client named by it
			if( cmd.equals( "QUIT" ) ) {
				quit( rest( line, 1, "Quit" ) );
			} else if( cmd.equals( "PASS" ) ) {
				pass = a1;
			} else if( cmd.equals( "GUEST" ) && !registered ) {
				int n = 1;
				while( nicks.containsKey( "GUEST" + n ) ) n++;
				setNick( "Guest" + n );
				user = "guest";
				real = "Guest";
				register();
			} else if( cmd.equals( "USER" ) && !registered ) {
				user = a1;
				real = rest( line, 4, "" );
				register();
			} else if( cmd.equals( "NICK" ) ) {
				if( badNick( a1 ) ) return;
				if( !registered ) {
					setNick( a1 );
					register();
					return;
				}
				String renamed = prefix() + " NICK :" + a1;
				for( Client c : peers() ) c.send( renamed );
				setNick( a1 );
			} else if( !registered ) {
				return;
			} else if( cmd.equals( "JOIN" ) && a1.length() > 0 ) {
				if( ch == null ) channels.put( a1.toUpperCase(), ch = new Channel( a1 ) );
				if( !ch.members.add( this ) ) return;
				ch.send( prefix() + " JOIN :" + ch.name );
				if( ch.topic != null ) reply( "332", ch.name + " :" + ch.topic );
			} else if( cmd.equals( "PART" ) && ch != null ) {
				ch.send( prefix() + " PART " + ch.name + " :" + rest( line, 2, nick ) );
				leave( ch, this );
			} else if( cmd.equals( "PRIVMSG" ) || cmd.equals( "NOTICE" ) ) {
				String text = prefix() + " " + cmd + " " + a1 + " :" + rest( line, 2, "" );
				if( ch != null ) {
					for( Client c : ch.members ) if( c != this ) c.send( text );
				} else if( to != null ) {
					to.send( text );
				} else if( cmd.equals( "PRIVMSG" ) ) {
					reply( "401", a1 + " :No such nick/channel" );
				}
			} else if( cmd.equals( "TOPIC" ) && ch != null ) {
				String topic = rest( line, 2, null );
				if( topic != null ) {
					ch.topic = topic;
					ch.send( prefix() + " TOPIC " + ch.name + " :" + topic );
				} else if( ch.topic != null ) {
					reply( "332", ch.name + " :" + ch.topic );
				} else {
					reply( "331", ch.name + " :No topic is set" );
				}
			} else if( cmd.equals( "KICK" ) && ch != null ) {
				Client kicked = nicks.get( a2.toUpperCase() );
				if( kicked == null || !ch.members.contains( kicked ) ) return;
				ch.send( prefix() + " KICK " + ch.name + " " + kicked.nick + " :" + rest( line, 3, nick ) );
				leave( ch, kicked );
			} else if( cmd.equals( "MODE" ) && ch != null ) {
				ch.send( prefix() + " MODE " + ch.name + " " + rest( line, 2, "" ) );
			} else if( cmd.equals( "INVITE" ) && to != null ) {
				to.send( prefix() + " INVITE " + a1 + " :" + a2 );
			} else if( cmd.equals( "AWAY" ) ) {
				if( rest( line, 1, "" ).length() > 0 ) reply( "306", ":You have been marked as being away" );
				else reply( "305", ":You are no longer marked as being away" );
			} else if( cmd.equals( "WHOIS" ) ) {
				if( to == null || !to.registered ) {
					reply( "401", a1 + " :No such nick/channel" );
					return;
				}
				reply( "311", to.nick + " " + to.user + " " + to.host + " * :" + to.real );
				String in = "";
				for( Channel c : channels.values() ) if( c.members.contains( to ) ) in += c.name + " ";
				reply( "319", to.nick + " :" + in.trim() );
				reply( "318", to.nick + " :End of WHOIS" );
			} else if( !cmd.equals( "PONG" ) ) {
				reply( "421", cmd + " :Unknown command" );
			}
		}

		// The text after the first n words, without its leading ':', or def when there is none
		static String rest( String line, int n, String def ) {
			String s = line;
			for( int i = 0; i < n; i++ ) {
				int sep = s.indexOf( ' ' );
				if( sep == -1 ) return def;
				s = s.substring( sep + 1 );
			}
			return s.startsWith( ":" ) ? s.substring( 1 ) : s;
		}

		// Sends 432 or 433 when the nick can't be had
		boolean badNick( String n ) {
			String code = null;
			if( !n.matches( "[A-Za-z][A-Za-z0-9_-]*" ) ) code = "432 * " + n + " :Erroneous nickname";
			else if( nicks.containsKey( n.toUpperCase() ) && nicks.get( n.toUpperCase() ) != this ) code = "433 * " + n + " :Nickname is already in use";
			if( code != null ) send( ":srv " + code );
			return code != null;
		}

		void setNick( String n ) {
			if( nick != null ) nicks.remove( nick.toUpperCase() );
			nick = n;
			nicks.put( n.toUpperCase(), this );
		}

		void register() {
			if( nick == null || user == null ) return;
			if( password != null && !password.equals( pass ) ) {
				send( "ERROR :Bad password" );
				quit( null );
				return;
			}
			registered = true;
			reply( "001", ":Welcome to the chat stand-in, " + nick );
			reply( "004", "srv ChatServer-stand-in" );
		}

		void leave( Channel ch, Client c ) {
			ch.members.remove( c );
			if( ch.members.isEmpty() ) channels.remove( ch.name.toUpperCase() );
		}

		// Tells the client and everyone who shares a channel with it, then closes the connection
		void quit( String reason ) {
			if( socket.isClosed() ) return;
			if( registered && reason != null ) {
				for( Client c : peers() ) c.send( prefix() + " QUIT :" + reason );
			}
			for( Channel ch : new ArrayList<>( channels.values() ) ) leave( ch, this );
			if( nick != null && nicks.get( nick.toUpperCase() ) == this ) nicks.remove( nick.toUpperCase() );
			try { socket.close(); } catch( IOException e ) {}
		}
	}
}
