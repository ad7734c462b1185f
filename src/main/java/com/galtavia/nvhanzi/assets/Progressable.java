/*
 * Progress callback: init is called once with the total, then doAction for each item handled.
 */
package com.galtavia.nvhanzi.assets;

interface Progressable
{

	public void init(int max);

	/**
	 * 处理过的数量
	 * 
	 * @param count
	 */
	public void doAction(int count);
}
