package top.sylanor.english;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class RecordPlayer {
    private Context mcontext;
    /**
     * Static, so all RecordPlayer instances share one player, and each playback stops and replaces
     * the one before.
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
           stopPlayer();
            mediaPlayer=MediaPlayer.create(mcontext,uri);
           // A file that can't be decoded plays nothing.
           if(mediaPlayer==null){
               return;
           }
           mediaPlayer.start();
           mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
               @Override
               public void onCompletion(MediaPlayer mp) {
                   Log.d("TAG", "播放完成");
                   // Completion releases and clears the shared player; pause and stop then do
                   // nothing until the next playRecordFile.
                   stopPlayer();
               }
           });
        }
    }


    //暂停音频文件
    public void pausePlayer(){
        if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            Log.d("TAG", "暂停播放");
        }
    }

    //停止当前播放
    public void stopPlayer(){
        if(mediaPlayer==null){
            return;
        }
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer=null;
        Log.d("TAG", "停止播放");
    }
}
