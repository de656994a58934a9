/*
 * Receives the result of a FetchHtmlTask for one audio item: metadata goes to the activity's
 * showTrackInfo with that item, and some error messages are kept on the activity.
 */
package com.pelbenia.acd;

final class Audio453306TrackHtmlListener implements FetchHtmlTask.ResultListener {

    final Audio453306 audio;
    final AudioItem item;
    
    Audio453306TrackHtmlListener(Audio453306 audio, AudioItem item) {
      super();
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
      audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String message, int code) {

      // Only the error codes -3 and -1 keep the message
      if ((code != -3) && (code != -1))
        return;
      audio.lastBadHtml = message;
    }

  }
