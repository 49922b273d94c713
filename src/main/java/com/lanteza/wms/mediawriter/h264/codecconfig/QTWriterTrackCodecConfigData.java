/*
 * Config of a data track. read accepts any sample entry whose size field matches its length, and
 * getCodecConfigCount counts one sample entry for each stored data type.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

// the sample entry types of a data track: one entry each
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private final List<String> dataTypes = new ArrayList<String>();

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	@Override
	protected boolean read(byte[] entry)
	{
		return isSampleEntry(entry, FIELDS);
	}
}
