package com.zaldedex.Classic.Country.Music;

/**
 * Passes StreamInfoTask results back to the Radio75601 it was created for, together with the item
 * being played.
 */
final class Radio75601$15 implements StreamInfoTask.ResultListener
{
	final AudioItem item;
	final Radio75601 radio;

	Radio75601$15(Radio75601 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

    // listener for StreamInfoTask
    @Override
    public final void onResult(LoadResult loadResult)
    {
    	Radio75601.access$3100(radio, item, loadResult);
    }

    // listener for StreamInfoTask; keeps the message only for codes -3 and -1
	@Override
	public final void onMessage(String result, int errorCode)
	{
		// Other codes are dropped and leave the last stored error message unchanged.
		if (errorCode == -3 || errorCode == -1)
			radio.streamError = result;
	}
}
