/*
 * Decodes the byte layout written by BinaryEncoder from a DataInputStream, so each read must match
 * the corresponding write in order and type. Nullable values begin with a flag or tag byte where 0
 * means null. The compact integer reads share one variable-length scheme in readCompactLong.
 */
package org.obraria.dump.impl.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.obraria.dump.impl.DeferredExceptionReference;
import org.obraria.dump.impl.DeferredReference;

/**
 * Reads values written by BinaryEncoder from an input stream.
 */
public final class BinaryDecoder implements EncoderConstants
{

	private DataInputStream in;

	public BinaryDecoder( InputStream in )
	{
		this.in = new DataInputStream( in );
	}

	public DeferredReference readDeferredReference() throws IOException
	{

		// The tag selects the result: 0 gives null, 2 a DeferredReference and 3 a
		// DeferredExceptionReference, each followed by an int id; any other tag raises an
		// IOException.
		switch ( readByte() )
		{
		case 0:
			return null;
		case 2:
			return new DeferredReference( readInt() );
		case 3:
			return new DeferredExceptionReference( readInt() );
		default:
			System.err.println( "BinaryDecoder.readDeferredReference() Protocol violation, unknown identifier" );
			throw new IOException( "Protocol violation, unknown identifier" );
		}
	}

	public String[] readStringArray() throws IOException
	{

		String[] theArray = null;

		if ( readByte() != 0 )
		{
			int size = readInt();
			// The encoder writes array lengths, which cannot be negative, so a negative count
			// means the stream is out of step.
			if ( size < 0 )
				throw new IOException( "Protocol violation, negative array size" );
			List<String> elements = new ArrayList<String>();
			for ( int i = 0; i < size; i++ )
				elements.add( readUTF() );
			theArray = elements.toArray( new String[elements.size()] );
			return theArray;
		}
		else
			return theArray;
	}

	public DeferredReference[] readDeferredReferenceArray() throws IOException
	{
		DeferredReference[] theArray = null;

		if ( readByte() != 0 )
		{
			int size = readInt();
			if ( size >= 0 )
			{
				List<DeferredReference> elements = new ArrayList<DeferredReference>();
				for ( int i = 0; i < size; i++ )
					elements.add( readDeferredReference() );
				theArray = elements.toArray( new DeferredReference[elements.size()] );
			}
			return theArray;
		}
		else
			return theArray;
	}

	public byte readClassIdentifier() throws IOException
	{
		return readByte();
	}

	public boolean readBoolean() throws IOException
	{
		return in.readBoolean();
	}

	public void readFully( byte[] bytes ) throws IOException
	{
		in.readFully( bytes );
	}

	public byte readByte() throws IOException
	{

		return in.readByte();
	}

	public int readUnsignedByte() throws IOException
	{

		return in.readUnsignedByte();
	}

	public short readShort() throws IOException
	{

		return in.readShort();
	}

	public int readUnsignedShort() throws IOException
	{

		return in.readUnsignedShort();
	}

	public char readChar() throws IOException
	{
		return in.readChar();
	}

	public int readInt() throws IOException
	{
		return in.readInt();
	}

	public long readLong() throws IOException
	{
		return in.readLong();
	}

	public float readFloat() throws IOException
	{
		return in.readFloat();
	}

	public double readDouble() throws IOException
	{
		return in.readDouble();
	}

	public String readUTF() throws IOException
	{

		String result = null;

		// Reads the presence byte written by writeUTF; 0 returns null without reading any string
		// data.
		if ( readByte() != 0 )
			result = in.readUTF();

		return result;
	}

	public final short readCompactShort() throws IOException
	{
		// The cast keeps only the low 16 bits, so an out-of-range value wraps instead of failing.
		return ( short ) readCompactLong();
	}

	public final int readCompactInt() throws IOException
	{
		return ( int ) readCompactLong();
	}

	public final long readCompactLong() throws IOException
	{
		// Each byte adds 7 bits, lowest group first; the loop stops on a byte with 0x80 set, and
		// that byte's 0x40 bit gives the sign. For example, 0x40 then 0x80 gives 64, and 0xFF
		// alone gives 0x7F, which sign-extends to -1.
		long value = 0;
		int shift = 0;
		byte b;
		do
		{
			b = readByte();
			value |= ( ( long ) ( b & 0x7f ) << shift );
			shift += 7;
		}
		while ( ( b & 0x80 ) == 0 );

		// sign extend negative numbers
		if ( ( b & 0x40 ) != 0 && shift < 64 )
		{
			// The shift < 64 guard is needed because Java masks long shift counts to 6 bits, so
			// -1L << 70 would act as << 6 and overwrite decoded bits.
			value |= ( -1L << shift );
		}

		return value;
	}
}
