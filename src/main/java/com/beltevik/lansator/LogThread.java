/*
 * A thread that packages a previous session's log file: it zips it into the log directory, reads
 * the archive back, encrypts it with SecurityUtils' password-based encryption and saves IV, salt
 * and ciphertext together as one file. Exceptions from encryption and writing are logged, not
 * thrown.
 */
package com.beltevik.lansator;

import java.io.File;
import java.nio.ByteBuffer;

public class LogThread extends Thread{
  private File lastSessionFile;
  private boolean bLastSessionCrashed = false;

  public LogThread(File lastSession, boolean bCrashed){
    lastSessionFile = lastSession;
    bLastSessionCrashed = bCrashed;
  }

  @Override
  public void run(){
    String inputFiles [] = new String[1];
    inputFiles[0]=lastSessionFile.toString();


   // zip them up ...
    Compress comp = new Compress(inputFiles, IOHelper.getLogDirectory()+File.separator+GlobalConstants.g_SESSION_ZIP_FILE);
    comp.zip();

    //encrypt them
    byte[] bytes = SecurityUtils.getBytesForFile(IOHelper.getLogDirectory()+File.separator+GlobalConstants.g_SESSION_ZIP_FILE);

      try{


        byte[] encryptedBytes = SecurityUtils.encryptPBE(bytes);
        // The buffer holds exactly IV plus salt plus ciphertext, written in that order, so a
        // reader must split the file by the same IV and salt lengths.
        int totalLength = encryptedBytes.length + SecurityUtils.getIV().length + SecurityUtils.getSalt().length;

         byte[] finalBytes = new byte [totalLength];
         ByteBuffer dest = ByteBuffer.wrap(finalBytes);
         dest.put(SecurityUtils.getIV(),0,SecurityUtils.getIV().length);
         dest.put(SecurityUtils.getSalt(),0,SecurityUtils.getSalt().length);
         dest.put(encryptedBytes,0,encryptedBytes.length);
        //write to a file
        SecurityUtils.saveBytesToFile(IOHelper.getLogDirectory()+File.separator+GlobalConstants.g_SESSION_ENCRYPTED_FILE,finalBytes);

      }catch (Exception e){
          DLog.printErrorWithStackTrace(e);
      }
  }
}
