/*
 * Exception that IKGSServiceManager's lockService and unlockService declare; every constructor
 * only forwards its arguments to the matching KnowledgeGraphServerException constructor, so
 * message, log code and cause handling all live there.
 */
package com.esri.kgs.core.util;

import com.esri.kgs.core.exception.KnowledgeGraphServerException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;

/**
 * Exception raised when a KG Server service locator could not be created
 *
 */
public class JavaKGSServiceLockedException extends KnowledgeGraphServerException
{
	public JavaKGSServiceLockedException(esriKnowledgeServiceLogCode logCode)
	{
		super(logCode);
	}

	public JavaKGSServiceLockedException(esriKnowledgeServiceLogCode logCode, Throwable cause)
	{
		super(logCode, cause);
	}
	
	/**
	 * A call with just a log code and a Throwable binds to the two-argument constructor above, not
	 * to this varargs one, because Java tries non-varargs overloads first.
	 */
	public JavaKGSServiceLockedException(esriKnowledgeServiceLogCode logCode, Object... params)
	{
		super(logCode, params);
	}
	
	public JavaKGSServiceLockedException(esriKnowledgeServiceLogCode logCode, Throwable cause, Object... params)
	{
		super(logCode, cause, params);
	}
	
	public JavaKGSServiceLockedException(String msg)
	{
		super(msg);
	}
	
	public JavaKGSServiceLockedException(Throwable t)
	{
		super(t);
	}

	public JavaKGSServiceLockedException(String msg, Throwable t)
	{
		super(msg, t);
	}


}
