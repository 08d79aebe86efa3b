/*
 * Stores values in a trie of fixed depth. getId pads a key's Latin-1 bytes with zeros to eight
 * bytes, and each byte picks one of 128 children at its level. register walks the path, grows it
 * where needed and stores the value at the last node; get and getById walk it without changing it.
 */
package net.britenix.util.struct;

import java.io.UnsupportedEncodingException;

public class IdTree<T> {

	private final Node<T> matrix = new Node<>();
	
	/**
	 * The key must encode to at most eight bytes; "ab" gives {97,98,0,0,0,0,0,0}.
	 */
	public byte[] getId(String key) throws UnsupportedEncodingException{
		final byte[] id = {0,0,0,0,0,0,0,0};
		final byte[] kb = key.getBytes("latin1");
		for( int i = 0; i < kb.length; i++ ){
			id[i]=kb[i];
		}
		return id;
	}

  	public T register( byte[] id, T value ){
		return recursiveSeek( this.matrix, id, (byte) 0, value );
	}
	
	public void unRegister( byte[] id ){
		this.matrix.child[id[0]].child[id[1]].child[id[2]].child[id[3]].child[id[4]].child[id[5]].child[id[6]].child[id[7]] = null;
	}
	
	/**
	 * Returns null whenever it had to create a node on the way, and returns value when the full
	 * path already existed.
	 */
	private T recursiveSeek( Node<T> curNode, byte[] id, byte idx, T value ){

		if( idx == id.length ){
			curNode.value = value;
			return value;
		}
		
		if( curNode.child[id[idx]] == null ){
			curNode.child[id[idx]] = new Node<>();
			recursiveSeek( curNode.child[id[idx]], id, (byte) (idx+1), value);
			return null;
		}
		
		return recursiveSeek( curNode.child[id[idx]], id, (byte) (idx+1), value );

	}
	
	private T recursiveFind( Node<T> curNode, byte[] id, byte idx ){
		
		if( idx == id.length ) return curNode.value;
		return curNode.child[id[idx]] == null ? null : recursiveFind( curNode.child[id[idx]], id, (byte) (idx+1));

	}

	public T get(String key) throws UnsupportedEncodingException {
		byte[] id = this.getId(key);
		return recursiveFind( this.matrix, id, (byte) 0 );
	}

	@SuppressWarnings("unused")
	public T getById(byte[] id) throws UnsupportedEncodingException {
		return recursiveFind( this.matrix, id, (byte) 0 );
	}

	@SuppressWarnings("unused")
	private class Node<T>{

		@SuppressWarnings("unchecked")
		Node<T>[] child = (Node<T>[]) new Node[128];

		T value;
		
	}

}
