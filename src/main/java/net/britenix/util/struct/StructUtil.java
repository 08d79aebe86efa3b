/*
 * Linear search for val among vals; false when vals is empty.
 */
package net.britenix.util.struct;

public class StructUtil {

	public static boolean isIn( char val, char ... vals ){
		boolean stat = false;
		
		for( int i : vals ){
			if( i == (int)val ){
				stat = true;
				break;
			}
		}
		
		return stat;
	}
	
}
