package com.pelnetec.deck;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class GameClient.
 */
public class GameClient {
	
	/** The instance. */
	private static GameClient instance=null;
	
	/** The listener. */
	private static GameClientListener listener=null;
	
//fields for ui
	/** The receiver. */
	private MessageReceiver receiver;
	
	/** The running. */
	private volatile boolean running;

	
//fields for Network
	/** The inbox. */
	private static CircularQueue<String> inbox=new CircularQueue<String>();
	
	/** The outbox. */
	private static CircularQueue<String> outbox=new CircularQueue<String>();

//ui methods
	/**
	 * Instantiates a new game client.
	 *
	 * @param listener the listener
	 */
	private GameClient(GameClientListener listener) {
		// The listener is static. A later GameBoard's getInstance call replaces it.
		GameClient.listener=listener;
		receiver=new MessageReceiver();
		running=true;
		// The receiver thread starts as the client is built. It keeps running until running
		// becomes false.
		receiver.start();
	}
	
	/**
	 * Gets the single instance of GameClient.
	 *
	 * @param listener the listener
	 * @return single instance of GameClient
	 */
	public static GameClient getInstance(GameClientListener listener) {
		// Only a new GameBoard passes a listener: it takes over the client, and whatever an
		// earlier game left in the queues is dropped. Calls with null keep the client as it is.
		if(instance==null) {
			instance=new GameClient(listener);
		}
		if(listener!=null) {
			GameClient.listener=listener;
			inbox=new CircularQueue<String>();
			outbox=new CircularQueue<String>();
		}
		return instance;
	}
	
	/**
	 * Parses the card.
	 *
	 * @param s the s
	 * @return the item
	 */
	private Item parseCard(String s) {
		Item ret=null;
		// With four or more characters, the first char, fourth char and chars 1 to 2 are passed in
		// that order. "x10y" gives ("x","y","10"). With three characters, "x5y" gives
		// ("x","y","5"). Characters past the fourth are dropped. Fewer than three characters
		// throws, which the receiver loop catches.
		if(s.length()>3) {
			ret=new Item(s.substring(0,1),s.substring(3,4),s.substring(1,3));
		}else {
			ret=new Item(s.substring(0,1),s.substring(2,3),s.substring(1,2));
		}
		return ret;
	}
	


	class MessageReceiver extends Thread {
		@Override
		public void run() {
			
			super.run();
			// The inbox is checked every 100 ms, and at most one message is handled per check.
			while(running) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(!inbox.isEmpty()) {
					
					String msg=inbox.poll();
					if(msg!=null) {
						try {
						// The first two characters are the decimal type code, the same codes the
						// send methods prepend.
						int msgType =Integer.parseInt(msg.substring(0, 2));
						String msgContent;
						String [] cards;
						ArrayList<Item> kards;
						switch(msgType) {
						case 11:
							// draw deck
							msgContent=msg.substring(2);
							cards=msgContent.split("\\|");
							kards=new ArrayList<Item>();
							for(String s : cards) {
								kards.add(parseCard(s));
							}
							listener.onDrawDeck(kards);
							break;
						case 12:
							//card taken from the draw deck
							listener.onDeckCardTaken();
							break;
						case 13:
							//joker card
							msgContent=msg.substring(2);
							Item drop=parseCard(msgContent);
							listener.onJokerCard(drop);
							break;
						case 14:
							// discard pile
							msgContent=msg.substring(2);
							cards=msgContent.split("\\|");
							kards=new ArrayList<Item>();
							for(String s : cards) {
								kards.add(parseCard(s));
							}
							listener.onDiscardPile(kards);
							break;
						case 15:
							//card dropped on the discard pile
							msgContent=msg.substring(2);
							Item take=parseCard(msgContent);
							listener.onCardDiscarded(take);
							break;
						case 16:
							//deal requested
							listener.onDealRequested();
							break;
						case 17:
							//turn over
							GameState.getInstance().myTurn=true;
							break;
						case 18:
							// player left
							listener.onPlayerLeft();
							// Type 18 ends the loop after this message. Messages still in the
							// inbox stay queued.
							running = false;
							break;
						case 19:
							//handle message
							msgContent=msg.substring(2);
							listener.onMessage(msgContent);
							break;
						case 20:	
							//hand dealt
							msgContent=msg.substring(2);
							cards=msgContent.split("\\|");
							kards=new ArrayList<Item>();
							for(String s : cards) {
								kards.add(parseCard(s));
							}
							listener.onHandDealt(kards);
							break;
						case 21:
							//card taken from the discard pile
							listener.onDiscardTaken();
							break;
						case 22:
							//Final melds
							msgContent=msg.substring(2);
							cards=msgContent.split("\\|");
							kards=new ArrayList<Item>();
							for(String s2 : cards) {
								kards.add(parseCard(s2));
							}
							listener.onFinalMelds(kards);
							break;
						case 23:
							//round score
							listener.onScore(Integer.parseInt(msg.substring(2, msg.length())));
							break;
						case 24:
							//Name
							msgContent=msg.substring(2);
							listener.onName(msgContent);
							break;
						case 25:
							//wrong declaration
							listener.onWrongDeclare();
							break;
						default:
							Log.v("Deck","Header not recognized");
							break;
						}
						} catch (NumberFormatException e) {
							Log.v("Deck","Message not recognized");
						} catch (IndexOutOfBoundsException e) {
							Log.v("Deck","Message not recognized");
						}
					}
				}
			}
			// Clearing the instance lets the next getInstance build a new client and thread. The
			// static queues and listener are kept until the next GameBoard takes the client over.
			receiver=null;
			instance=null;
		}
	}

	
//network methods
	/**
	 * Enqueue inbound.
	 *
	 * @param msg the msg
	 */
	public void enqueueInbound(String msg) {
		inbox.add(msg);
	}
	
	/**
	 * Poll outgoing.
	 *
	 * @return the string
	 */
	public String pollOutgoing() {
		return outbox.poll();
	}

	/**
	 * Send name.
	 */
	public void sendName() {
		String msg=String.valueOf(24);
		msg=msg+GameState.getInstance().name;
		outbox.add(msg);
	}
	
	/**
	 * Sendscore.
	 *
	 * @param score the score
	 */
	public void sendScore(int score) {
		String msg=String.valueOf(23);
		msg=msg+String.valueOf(score);
		outbox.add(msg);
	}
	
	/**
	 * Send wrong declare.
	 */
	public void sendWrongDeclare() {
		String msg=String.valueOf(25);
		outbox.add(msg);
	}
	
	/**
	 * Send hand.
	 *
	 * @param kards the kards
	 */
	public void sendHand(List<Item> kards) {
		// Cards are joined with "|" and the last separator is trimmed, for example "20" +
		// "x10y|x5y". kards must not be empty: with no cards, lastIndexOf returns -1 and substring
		// throws.
		String msg=String.valueOf(20);
		for(Item k: kards) {
			msg=msg+k.label+k.value+k.subtitle;
			msg=msg+"|";
		}
		msg=msg.substring(0,msg.lastIndexOf("|"));
		outbox.add(msg);
	}
	
	/**
	 * Send discard taken.
	 */
	public void sendDiscardTaken() {
		String msg=String.valueOf(21);
		outbox.add(msg);
	}
	
	/**
	 * Send turn over.
	 */
	public void sendTurnOver() {
		String msg=String.valueOf(17);
		outbox.add(msg);
	}
	
	/**
	 * Send discard pile.
	 *
	 * @param kards the kards
	 */
	public void sendDiscardPile(List<Item> kards) {
		String msg=String.valueOf(14);
		for(Item k: kards) {
			msg=msg+k.label+k.value+k.subtitle;
			msg=msg+"|";
		}
		msg=msg.substring(0,msg.lastIndexOf("|"));
		outbox.add(msg);
	}
	
	/**
	 * Send final melds.
	 *
	 * @param kards the kards
	 */
	public void sendFinalMelds(List<Item> kards) {
		String msg=String.valueOf(22);
		for(Item k: kards) {
			msg=msg+k.label+k.value+k.subtitle;
			msg=msg+"|";
		}
		msg=msg.substring(0,msg.lastIndexOf("|"));
		outbox.add(msg);
	}

	/**
	 * Send discard.
	 *
	 * @param item the item
	 */
	public void sendDiscard(Item item) {
		String msg=String.valueOf(15);
		msg=msg+item.label+item.value+item.subtitle;
		outbox.add(msg);
	}

	/**
	 * Send deck card taken.
	 */
	public void sendDeckCardTaken() {
		String msg=String.valueOf(12);
		outbox.add(msg);
	}

	/**
	 * Send draw deck.
	 *
	 * @param kards the kards
	 */
	public void sendDrawDeck(List<Item> kards) {
		String msg=String.valueOf(11);
		for(Item k: kards) {
			msg=msg+k.label+k.value+k.subtitle;
			msg=msg+"|";
		}
		msg=msg.substring(0,msg.lastIndexOf("|"));
		outbox.add(msg);
	}

	/**
	 * Send chat.
	 *
	 * @param text the text
	 */
	public void sendChat(CharSequence text) {
		String msg=String.valueOf(19);
		msg=msg+text;
		outbox.add(msg);
	}

	/**
	 * Send joker card.
	 *
	 * @param item the item
	 */
	public void sendJokerCard(Item item) {
		String msg=String.valueOf(13);
		msg=msg+item.label+item.value+item.subtitle;
		outbox.add(msg);
	}

	/**
	 * Send leave.
	 *
	 * @param action the action
	 */
	public void sendLeave(int action) {
		// Type 18 is queued first. The one-second sleep blocks the caller and keeps the receiver
		// running for that time before running is cleared.
		String msg=String.valueOf(18);
		outbox.add(msg);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		running=false;
	}
}
