/*
 * Forwards a metadata task's outcome to the activity: a result is shown as track info, an error at
 * stage -3 or -1 keeps the raw response in lastBadHtml, and other stages are ignored.
 */
package com.mivorio.dev821064.app954568;

final class Audio516479$16 implements MetadataTask.ResultListener
{
    final Audio516479 audio;
    final AudioItem item;

    Audio516479$16(Audio516479 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        Audio516479.showTrackInfo(this.audio, item, result);
    }

    @Override
    public final void onError(String response, int stage)
    {
        switch (stage)
        {
            case -3 :
            case -1 :
                this.audio.lastBadHtml = response;
            default :
                break;
        }
    }
}
