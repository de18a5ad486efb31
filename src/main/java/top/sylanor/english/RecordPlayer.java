package top.sylanor.english;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class RecordPlayer {
    private Context mcontext;
    /**
     * Static, so all RecordPlayer instances share one player, and each playback replaces the
     * reference.
     */
    private static MediaPlayer mediaPlayer;

    public RecordPlayer(Context mcontext) {
        this.mcontext = mcontext;
    }

    public void playRecordFile(File recordfile){
        // A null or missing file plays nothing.
        if(recordfile==null||!recordfile.exists()){
            return;
        }else{
           Uri uri = Uri.fromFile(recordfile);
            mediaPlayer=MediaPlayer.create(mcontext,uri);
           mediaPlayer.start();
           mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
               @Override
               public void onCompletion(MediaPlayer mp) {
                   Log.d("TAG", "播放完成");
                   // Completion releases and clears the shared player, so pause or stop need a
                   // fresh playRecordFile first.
                   stopPlayer();
               }
           });
        }
    }


    //暂停音频文件
    public void pausePlayer(){
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            Log.d("TAG", "暂停播放");
        }
    }

    //停止当前播放
    public void stopPlayer(){
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer=null;
        Log.d("TAG", "停止播放");
    }
}
