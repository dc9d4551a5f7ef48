/*
 * Wraps one of two video encoders, chosen once at construction: the software VideoEnc, or
 * MPEGEncoder. colorConvert, encodeFrame and stopEncoding each branch on that choice. The callers
 * are expected to run them in this order: construct, then colorConvert and encodeFrame for each
 * frame, then stopEncoding once, after which the active encoder reference is null. Static helpers
 * convert a packed three-bytes-per-pixel YUV buffer to planar or semi-planar 4:2:0, rotate 4:2:0
 * buffers, and copy a logo into one plane.
 */
package com.beltevik.lansator.MJPEGUtils;

import android.graphics.Bitmap;
import android.media.CamcorderProfile;

import com.beltevik.lansator.VideoEnc;

public class VideoEncoder {


    MPEGEncoder    mEncoder           = null;
    VideoEnc       swEncoder          = null;
    Bitmap         bitmap;
    private boolean useSwEncoder      = false;


    /**
     * The software path writes to video_file_name plus ".h264" and takes its size, bit rate and
     * frame rate from profile. The other path hands profile and the muxer and timestamp flags to
     * MPEGEncoder.
     */
    public VideoEncoder(CamcorderProfile profile, String video_file_name, boolean useMp4Muxer, boolean saveTimeStamps, boolean useSwEncoder)
    {
        this.useSwEncoder   = useSwEncoder;

        if(useSwEncoder)
        {
            swEncoder       = new VideoEnc();
            swEncoder.createEncoder(video_file_name + ".h264",
                    profile.videoFrameWidth,
                    profile.videoFrameHeight,
                    profile.videoBitRate,
                    profile.videoFrameRate);
        }
        else
        {
            mEncoder        = new MPEGEncoder(profile, video_file_name, useMp4Muxer, saveTimeStamps);
        }
    }

    /**
     *  Converts yuv420 to i420
     *
     **/
    static boolean YUV420toI420(byte[] encoded, byte[] input, int width, int height)
    {
        if (input == null)
        {
            return false;
        }

        if (encoded == null)
        {
            return false;
        }

        int i;
        int j;
        int frameSize = width * height;
        int qFrameSize = frameSize / 4;
        int uPos = frameSize;
        int vPos = frameSize + qFrameSize;
        int inputPos         = 0;
        int encodedIndex     = 0;
        int pixelCounter     = 0;


        for (i = 0; i < height; i++)
        {
            for (j = 0; j < width; j++)
            {

                byte Y = input[inputPos++];
                byte U = input[inputPos++];
                byte V = input[inputPos++];

                encoded[encodedIndex++] = Y;

                // pixelCounter runs across rows, so chroma comes from even columns of even rows
                // only when width is even. With an odd width the column parity alternates between
                // rows.
                if (i % 2 == 0 && pixelCounter % 2 == 0)
                {
                    encoded[uPos++] = U;
                    encoded[vPos++] = V;
                }

                pixelCounter++;
            }
        }
        return true;
    }


    /**
     *  Converts yuv420 to yuv420sp
     *
     **/
    static boolean YUV420toYUV420sp(byte[] encoded, byte [] input, int width, int height)
    {
        if (input == null)
        {
            return false;
        }

        if (encoded == null)
        {
            return false;
        }

        int i;
        int j;
        int yIndex           = 0;
        int ySize            = width * height;
        int encodedIndex     = 0;
        int pixelCounter     = 0;

        for (i = 0; i < height; i++) {
            for (j = 0; j < width; j++) {

                byte Y = input[yIndex++];
                byte U = input[yIndex++];
                byte V = input[yIndex++];

                encoded[encodedIndex++] = Y;

                if(i%2==0 && pixelCounter%2==0)
                {
                    encoded[ySize++] = U;
                    encoded[ySize++] = V;
                }

                pixelCounter++;
            }
        }
        return true;
    }


    /**
     *  Overlays an image to another image at given location
     *
     * */
    public static void renderLogoIntoFrame(byte[] frame, int frameWidth, int frameHeight, int samplingFactor, byte[] logo, int logo_width, int logo_height, int logo_sampling, int xOffset, int yOffset)
    {
        int i,j = 0;
        for (i = 0; i < logo_height; i++)
        {
            if(i + yOffset >= 0 && i + yOffset < frameHeight-1)
            {
                for (j = 0; j < logo_width; j++)
                {
                    if(j + xOffset >= 0 && j + xOffset <  frameWidth-1)
                    {
                        byte tmp = logo[i*logo_sampling + j];

                        frame[ (i+yOffset)*samplingFactor + j + xOffset] = logo[i*logo_sampling + j];
                    }
                }
            }
        }

    }

    /**
     * Rotates an image (array) by 180 degrees
     *
     * */
    public static void rotateImage180(byte[] baseFrame, byte[] rotatedFrame, int width, int height)
    {
        int k,l=0;
        for(k = (height-1) ; k >=0  ; k--)
        {
            for(l = (width-1); l >=0 ; l--)
            {
                rotatedFrame[(height-1-k)*width + width-1-l] = baseFrame[k*width + l];
            }
        }

        k =  width*height*3/2 -1;

        for(l = 0; l < height/2; l++)
        {
            int x = 0;
            for( x = 0; x < width-1; x+=2)
            {
                rotatedFrame[k] = baseFrame[width*height +l*width + x + 1] ;
                k--;
                rotatedFrame[k] = baseFrame[width*height + l*width + x] ;
                k--;
            }

        }

    }

    /**
     * Rotates an image (array) by 90 degrees clockwise
     *
     * */
    public static void rotateImageCW(byte[] baseFrame, byte[] rotatedFrame, int width, int height)
    {
        int ind = 0;
        int x,y = 0;
        for( x = 0; x < width; x++ )
        {
            for( y = height-1 ; y>=0 ; y--)
            {
                rotatedFrame[ind ] =  baseFrame[y*width + x];
                ind++;
            }
        }
        ind =  width*height*3/2 -1;
        for( x = width-1; x >0; x-=2)
        {
            int l = 0;
            for( l = 0; l < height/2; l++)
            {
                rotatedFrame[ind] = baseFrame[width*height + l*width + x] ;
                ind--;
                rotatedFrame[ind] = baseFrame[width*height + l*width + x - 1] ;
                ind--;
            }
        }
    }

    /**
     * The software encoder gets planar I420 and MPEGEncoder gets interleaved chroma. The output
     * layout therefore has to match the encoder chosen in the constructor.
     */
    public boolean colorConvert(byte[] encoded, byte[] input, int width, int height)
    {
        if(useSwEncoder)
        {
           return YUV420toI420(encoded, input, width, height);
        }
        else
        {
            return YUV420toYUV420sp(encoded, input, width, height);
        }
    }


    /**
     * On the software path the frame width is passed as both width and stride. The MPEGEncoder
     * path ignores profile and saveFrame and passes false as the second argument.
     */
    public void encodeFrame(byte[] data, CamcorderProfile profile, boolean saveFrame)
    {
        if(useSwEncoder)
        {
            swEncoder.encodeFrame(data, profile.videoFrameWidth,
                    profile.videoFrameHeight,
                    profile.videoFrameWidth,
                    saveFrame);

        }
        else
        {
            mEncoder.encodeFromBuffer(data, false);
        }

    }


    /**
     * The MPEGEncoder path sends a null buffer with true as the second argument, where every frame
     * call passes false. Either way the active encoder field is then set to null.
     */
    public void stopEncoding()
    {
        if(useSwEncoder)
        {
            swEncoder.destroyEncoder();
            swEncoder = null;
        }
        else
        {
            mEncoder.encodeFromBuffer(null, true);
            mEncoder = null;
        }
    }



}
