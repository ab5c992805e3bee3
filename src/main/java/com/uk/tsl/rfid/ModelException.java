package com.uk.tsl.rfid;

/**
 * An Exception class used by the Model objects
 *
 */
public class ModelException extends Exception
{
	/**
	 * Kept fixed so that serialized instances stay readable; changing it makes earlier serialized
	 * forms fail to deserialize.
	 */
	private static final long	serialVersionUID	= 469698280001919043L;

	/**
	 * Construct a new ModelException with null as its detail message.
	 */
	public ModelException()
	{
	}

	/**
	 *  Construct a new ModelException with the specified detail message.
	 * @param detailMessage
	 */
	public ModelException( String detailMessage )
	{
		super( detailMessage );
	}

	/**
	 * Construct a new ModelException with the specified detail message and cause
	 * @param detailMessage
	 * @param throwable
	 */
	public ModelException( String detailMessage, Throwable throwable )
	{
		super( detailMessage, throwable );
	}

	/**
	 * Construct a new ModelException with the specified cause and a detail message 
	 * of (cause==null ? null : cause.toString()) (which typically contains the class and detail message of cause).
	 * @param throwable
	 */
	public ModelException( Throwable throwable )
	{
		super( throwable );
	}

}
