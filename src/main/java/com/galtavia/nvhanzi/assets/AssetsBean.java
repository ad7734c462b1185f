/*
 * Holds one parsed asset manifest: its version, the declared file count, and either name-to-size
 * entries for checking installed files or a plain list of names for copying.
 */
package com.galtavia.nvhanzi.assets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetsBean
{
	
    private String version = "";
    /**
     * -1 means no count was set, and getFileSize then falls back to the length of the name list.
     */
    private int fileSize = -1;
    private Map<String, Long> mapFiles = new HashMap<String, Long>();
    private List<String> listFiles = new ArrayList<String>();
    
    public void addFile(String name)
    {
        listFiles.add(name);
    }
    
    public void addFile(String name, Long size)
    {
        mapFiles.put(name, size);
    }

	public boolean compareFile(String name, Long size)
	{
		// A missing name and a different size both give false; Long.equals compares values, not
		// identity.
		Long fileSize = mapFiles.get(name);
		if (fileSize != null && fileSize.equals(size))
		{
			return true;
		}
		return false;
	}

	public int getFileSize()
	{
		return fileSize != -1 ? fileSize : listFiles.size();
	}

	public List<String> getListFileNames()
	{
		return listFiles;
	}

	public String getVersion()
	{
		return version;
	}

	public void setFileSize(int fileSize)
	{
		this.fileSize = fileSize;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}

}
