package com.mivorio.dev821064.app954568;

final class MetadataResultListener implements MetadataTask.ResultListener {

	final Audio515967 outer;
	final AudioItem item;

	MetadataResultListener(Audio515967 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
    public void onResult(DownloadResult result) {
        Audio515967.onMetadataLoaded(outer, item, result);
    }

	@Override
    public void onError(String data, int errCode) {
        // Only codes -3 and -1 keep the returned data in lastBadHtml; any other code is dropped.
        switch(errCode) {
            case -3:
            case -1:
                outer.lastBadHtml = data;
                break;
        }
    }

}
