/*
 * One progress message: INIT carries the total in max, and RUNNING carries both the count done and
 * the total.
 */
package com.galtavia.nvhanzi.assets;

import java.io.Serializable;

class ProgressStatus implements Serializable
{

	private static final long	serialVersionUID	= 2063330851566194753L;

	public static enum Status
	{
		INIT, RUNNING
	}

	public int	count;
	public int	max;
	public Status current;

}
