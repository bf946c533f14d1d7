/*
 * Encodes values into a DataOutputStream in the layout that BinaryDecoder reads back. Nullable
 * values are written behind a presence or tag byte, and arrays as a flag, an int count and their
 * elements. The stream's own byte count gives the offset, and writtenMarker lets callers measure
 * the bytes written since resetWrittenBytes.
 */
package org.obraria.dump.impl.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.obraria.dump.impl.DeferredReference;

/**
 * Writes values to an output stream in the format read by BinaryDecoder.
 */
public final class BinaryEncoder implements EncoderConstants
{

	private DataOutputStream out;
	private int writtenMarker = 0;

	public BinaryEncoder( OutputStream out )
	{
		this.out = new DataOutputStream( out );
	}

	/**
	 * Reuses the given stream, so getOffset also counts bytes written to it before this encoder
	 * was created.
	 */
	public BinaryEncoder( DataOutputStream out )
	{
		this.out = out;
	}

	public void resetWrittenBytes()
	{
		writtenMarker = out.size();
	}

	public int getWrittenBytes()
	{
		// Counts bytes written since the last resetWrittenBytes call, or since construction,
		// because the marker starts at 0.
		return out.size() - writtenMarker;
	}

	public int getOffset()
	{
		return out.size();
	}

	public void writeDeferredReference( DeferredReference deferredReference ) throws IOException
	{

		if ( deferredReference == null )
			writeByte( 0 );
		else
		{
			// Tag 2 or 3 matches the decoder's cases and is followed by the gid as a 4-byte int.
			switch ( deferredReference.type )
			{
			case 2:
				writeByte( 2 );
				writeInt( deferredReference.gid );
				break;

			case 3:
				writeByte( 3 );
				writeInt( deferredReference.gid );
				break;

			default:
			}
		}
	}

	public void writeStringArray( String[] strings ) throws IOException
	{

		if ( strings != null )
		{
			writeByte( 1 );
			writeInt( strings.length );
			for ( int i = 0; i < strings.length; i++ )
				writeUTF( strings[i] );
		}
		else
			writeByte( 0 );
	}

	public void writeDeferredReferenceArray( DeferredReference[] references ) throws IOException
	{

		if ( references != null )
		{
			writeByte( 1 );
			writeInt( references.length );
			for ( int i = 0; i < references.length; i++ )
				writeDeferredReference( references[i] );
		}
		else
			writeByte( 0 );
	}

	public void writeClassIdentifier( int identifier ) throws IOException
	{
		writeByte( identifier );
	}

	public void writeBoolean( boolean v ) throws IOException
	{
		out.writeBoolean( v );
	}

	public void write( byte[] b, int off, int len ) throws IOException
	{
		out.write( b, off, len );
	}

	public void writeByte( int v ) throws IOException
	{
		out.writeByte( v );
	}

	public void writeShort( short v ) throws IOException
	{
		out.writeShort( v );
	}

	public void writeChar( int v ) throws IOException
	{
		out.writeChar( v );
	}

	public void writeInt( int v ) throws IOException
	{
		out.writeInt( v );
	}

	public void writeLong( long v ) throws IOException
	{
		out.writeLong( v );
	}

	public void writeFloat( float v ) throws IOException
	{
		out.writeFloat( v );
	}

	public void writeDouble( double v ) throws IOException
	{
		out.writeDouble( v );
	}

	public void writeUTF( String str ) throws IOException
	{
		if ( str != null )
		{
			writeByte( 1 );
			out.writeUTF( str );
		}
		else
		{
			writeByte( 0 );
		}
	}

	public final void writeCompactShort( short value ) throws IOException
	{
		writeCompactLong( value );
	}

	public final void writeCompactInt( int value ) throws IOException
	{
		writeCompactLong( value );
	}

	public final void writeCompactLong( long value ) throws IOException
	{
		// stop once only sign bits remain and the last byte's 0x40 bit carries the sign
		long stopval = ( value >= 0 ? 0 : -1 );
		int terminalSignBit = ( ( int ) stopval ) & 0x40;
		boolean last = false;
		do
		{
			int b = ( int ) ( value & 0x7F );
			// An arithmetic shift keeps negative values negative, so the remaining value moves
			// toward -1 for negatives and 0 for non-negatives.
			value >>= 7;
			// A byte is last once only sign bits remain and its own 0x40 bit matches the sign, so
			// the decoder can rebuild the sign. For example, 64 leaves 0 but has b=0x40, so 0x40
			// is written and then 0x80; -1 stops at once with 0xFF.
			last = ( ( value == stopval ) && ( ( b & 0x40 ) == terminalSignBit ) );
			if ( last )
				b |= 0x80;
			writeByte( b );
		}
		while ( !last );
	}
}
