/*
 * Fixed integer codes for the kinds of value handled, with 0 for unknown.
 */
package io.aether.net.fastMeta;

public interface TypeID {
	/**
	 * Scalars use 1–14, typed arrays 20–29 and containers and objects 30–35, and 15–19 are
	 * unassigned.
	 */
	public static final int
		   UNKNOWN	= 0,
		   BYTE		= 1,
		   SHORT	= 2,
		   INT		= 3,
		   LONG		= 4,
		   FLOAT	= 5,
		   DOUBLE	= 6,
		   BOOLEAN	= 7,
		   CHAR		= 8,
		   VARIANT	= 9,
		   STRING	= 10,
		   PACK_INT	= 11,
		   URI		= 12,
		   UUID		= 13,
		   STREAM	= 14,
		   ARRAY_BYTE	= 20,
		   ARRAY_SHORT	= 21,
		   ARRAY_INT	= 22,
		   ARRAY_LONG	= 23,
		   ARRAY_FLOAT	= 24,
		   ARRAY_DOUBLE	= 25,
		   ARRAY_BOOLEAN	= 26,
		   ARRAY_CHAR	= 27,
		   ARRAY_VARIANT	= 28,
		   ARRAY_STRING	= 29,
		   ARRAY		= 30,
		   SET		= 31,
		   MAP		= 32,
		   OBJ		= 33,
		   DYNAMIC_OBJ	= 34,
		   ENUM		= 35;
}
