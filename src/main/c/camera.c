/*
 * libcamera: the native side of org.garretro.camera.Camera
 * 		The handle is the device's file descriptor; the picture comes through V4L2 (read(),
 * 		YUV420) and the controls through the pwc driver's private ioctls
 */
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/videodev2.h>

#include "org_garretro_camera_Camera.h"
#include "pwc-ioctl.h"

/* an int control; -1 when the ioctl fails */
static int get_int(int fd, unsigned long request)
{
	int value;
	if (ioctl(fd, request, &value) < 0)
	{
		return -1;
	}
	return value;
}

static void set_int(int fd, unsigned long request, int value)
{
	ioctl(fd, request, &value);
}

static int get_format(int fd, struct v4l2_format *fmt)
{
	memset(fmt, 0, sizeof(*fmt));
	fmt->type = V4L2_BUF_TYPE_VIDEO_CAPTURE;
	return ioctl(fd, VIDIOC_G_FMT, fmt);
}

static int clamp(int value)
{
	return value < 0 ? 0 : (value > 255 ? 255 : value);
}

/* one YUV pixel to 0xRRGGBB (BT.601, studio range) */
static jint yuv_to_rgb(int y, int u, int v)
{
	int c = 298 * (y - 16), d = u - 128, e = v - 128;
	int r = clamp((c + 409 * e + 128) >> 8);
	int g = clamp((c - 100 * d - 208 * e + 128) >> 8);
	int b = clamp((c + 516 * d + 128) >> 8);
	return (r << 16) | (g << 8) | b;
}

JNIEXPORT jint JNICALL Java_org_garretro_camera_Camera_camera_1open(JNIEnv *env, jclass cls, jstring devname)
{
	const char *path = (*env)->GetStringUTFChars(env, devname, NULL);
	int fd = open(path, O_RDWR);
	(*env)->ReleaseStringUTFChars(env, devname, path);
	return fd;
}

JNIEXPORT void JNICALL Java_org_garretro_camera_Camera_camera_1close(JNIEnv *env, jclass cls, jint ref)
{
	close(ref);
}

JNIEXPORT void JNICALL Java_org_garretro_camera_Camera_camera_1capture(JNIEnv *env, jclass cls, jint ref, jintArray buf)
{
	struct v4l2_format fmt;
	if (get_format(ref, &fmt) < 0)
	{
		return;
	}
	int w = fmt.fmt.pix.width, h = fmt.fmt.pix.height;
	/* planar: Y w*h bytes, then U and V, w/2*h/2 each */
	size_t ysize = (size_t) w * h, csize = (size_t) (w / 2) * (h / 2), size = ysize + 2 * csize;
	unsigned char *yuv = malloc(size);
	size_t got = 0;
	ssize_t n;
	while (got < size && (n = read(ref, yuv + got, size - got)) > 0)
	{
		got += n;
	}
	if (got == size)
	{
		const unsigned char *u = yuv + ysize, *v = u + csize;
		jsize len = (*env)->GetArrayLength(env, buf);
		jint *rgb = (*env)->GetIntArrayElements(env, buf, NULL);
		for (size_t i = 0; i < ysize && i < (size_t) len; i++)
		{
			size_t c = (i / w / 2) * (w / 2) + (i % w) / 2;
			rgb[i] = yuv_to_rgb(yuv[i], u[c], v[c]);
		}
		(*env)->ReleaseIntArrayElements(env, buf, rgb, 0);
	}
	free(yuv);
}

JNIEXPORT void JNICALL Java_org_garretro_camera_Camera_camera_1set_1capture_1settings(JNIEnv *env, jclass cls, jint ref, jint width, jint height, jint fps)
{
	struct v4l2_format fmt;
	memset(&fmt, 0, sizeof(fmt));
	fmt.type = V4L2_BUF_TYPE_VIDEO_CAPTURE;
	fmt.fmt.pix.width = width;
	fmt.fmt.pix.height = height;
	fmt.fmt.pix.pixelformat = V4L2_PIX_FMT_YUV420;
	ioctl(ref, VIDIOC_S_FMT, &fmt);

	struct v4l2_streamparm parm;
	memset(&parm, 0, sizeof(parm));
	parm.type = V4L2_BUF_TYPE_VIDEO_CAPTURE;
	parm.parm.capture.timeperframe.numerator = 1;
	parm.parm.capture.timeperframe.denominator = fps;
	ioctl(ref, VIDIOC_S_PARM, &parm);
}

JNIEXPORT jint JNICALL Java_org_garretro_camera_Camera_camera_1get_1width(JNIEnv *env, jclass cls, jint ref)
{
	struct v4l2_format fmt;
	return get_format(ref, &fmt) < 0 ? -1 : (jint) fmt.fmt.pix.width;
}

JNIEXPORT jint JNICALL Java_org_garretro_camera_Camera_camera_1get_1height(JNIEnv *env, jclass cls, jint ref)
{
	struct v4l2_format fmt;
	return get_format(ref, &fmt) < 0 ? -1 : (jint) fmt.fmt.pix.height;
}

JNIEXPORT jint JNICALL Java_org_garretro_camera_Camera_camera_1get_1fps(JNIEnv *env, jclass cls, jint ref)
{
	struct v4l2_streamparm parm;
	memset(&parm, 0, sizeof(parm));
	parm.type = V4L2_BUF_TYPE_VIDEO_CAPTURE;
	if (ioctl(ref, VIDIOC_G_PARM, &parm) < 0)
	{
		return -1;
	}
	return parm.parm.capture.timeperframe.denominator / parm.parm.capture.timeperframe.numerator;
}

JNIEXPORT void JNICALL Java_org_garretro_camera_Camera_camera_1set_1white_1balance(JNIEnv *env, jclass cls, jint ref, jint mode, jint red, jint blue)
{
	struct pwc_whitebalance wb;
	memset(&wb, 0, sizeof(wb));
	wb.mode = mode;
	wb.manual_red = red;
	wb.manual_blue = blue;
	ioctl(ref, VIDIOCPWCSAWB, &wb);
}

/* which: 0 mode, 1 red, 2 blue */
JNIEXPORT jint JNICALL Java_org_garretro_camera_Camera_camera_1get_1white_1balance(JNIEnv *env, jclass cls, jint ref, jint which)
{
	struct pwc_whitebalance wb;
	if (ioctl(ref, VIDIOCPWCGAWB, &wb) < 0)
	{
		return -1;
	}
	return which == 0 ? wb.mode : (which == 1 ? wb.manual_red : wb.manual_blue);
}

JNIEXPORT void JNICALL Java_org_garretro_camera_Camera_camera_1set_1led(JNIEnv *env, jclass cls, jint ref, jint on, jint off)
{
	struct pwc_leds leds = { on, off };
	ioctl(ref, VIDIOCPWCSLED, &leds);
}

JNIEXPORT jint JNICALL Java_org_garretro_camera_Camera_camera_1get_1led_1on(JNIEnv *env, jclass cls, jint ref)
{
	struct pwc_leds leds;
	return ioctl(ref, VIDIOCPWCGLED, &leds) < 0 ? -1 : leds.led_on;
}

JNIEXPORT jint JNICALL Java_org_garretro_camera_Camera_camera_1get_1led_1off(JNIEnv *env, jclass cls, jint ref)
{
	struct pwc_leds leds;
	return ioctl(ref, VIDIOCPWCGLED, &leds) < 0 ? -1 : leds.led_off;
}

/* camera_set_<name> and camera_get_<name> of an int control */
#define INT_CONTROL(name, set, get) \
JNIEXPORT void JNICALL Java_org_garretro_camera_Camera_camera_1set_1##name(JNIEnv *env, jclass cls, jint ref, jint value) \
{ \
	set_int(ref, set, value); \
} \
JNIEXPORT jint JNICALL Java_org_garretro_camera_Camera_camera_1get_1##name(JNIEnv *env, jclass cls, jint ref) \
{ \
	return get_int(ref, get); \
}

INT_CONTROL(quality, VIDIOCPWCSCQUAL, VIDIOCPWCGCQUAL)
INT_CONTROL(contour, VIDIOCPWCSCONTOUR, VIDIOCPWCGCONTOUR)
INT_CONTROL(backlight, VIDIOCPWCSBACKLIGHT, VIDIOCPWCGBACKLIGHT)
INT_CONTROL(flicker, VIDIOCPWCSFLICKER, VIDIOCPWCGFLICKER)
INT_CONTROL(noisereduction, VIDIOCPWCSDYNNOISE, VIDIOCPWCGDYNNOISE)
INT_CONTROL(gain, VIDIOCPWCSAGC, VIDIOCPWCGAGC)

JNIEXPORT void JNICALL Java_org_garretro_camera_Camera_camera_1set_1shutter(JNIEnv *env, jclass cls, jint ref, jint value)
{
	set_int(ref, VIDIOCPWCSSHUTTER, value);
}

JNIEXPORT void JNICALL Java_org_garretro_camera_Camera_camera_1set_1user(JNIEnv *env, jclass cls, jint ref)
{
	ioctl(ref, VIDIOCPWCSUSER);
}

JNIEXPORT void JNICALL Java_org_garretro_camera_Camera_camera_1get_1user(JNIEnv *env, jclass cls, jint ref)
{
	ioctl(ref, VIDIOCPWCRUSER);
}

JNIEXPORT void JNICALL Java_org_garretro_camera_Camera_camera_1get_1factory(JNIEnv *env, jclass cls, jint ref)
{
	ioctl(ref, VIDIOCPWCFACTORY);
}

/* each pixel 0xRRGGBB to 0xHHSSVV: hue 0..360 degrees, saturation and value, each onto 0..255 */
JNIEXPORT void JNICALL Java_org_garretro_camera_Camera_rgb_1to_1hsv(JNIEnv *env, jclass cls, jintArray rgb, jint width, jint height)
{
	jsize len = (*env)->GetArrayLength(env, rgb);
	jint *pixels = (*env)->GetIntArrayElements(env, rgb, NULL);
	for (jsize i = 0; i < (jsize) width * height && i < len; i++)
	{
		int r = (pixels[i] >> 16) & 0xff, g = (pixels[i] >> 8) & 0xff, b = pixels[i] & 0xff;
		int max = r > g ? (r > b ? r : b) : (g > b ? g : b);
		int min = r < g ? (r < b ? r : b) : (g < b ? g : b);
		int d = max - min, h = 0;
		if (d != 0)
		{
			if (max == r)
			{
				h = (60 * (g - b) / d + 360) % 360;
			}
			else if (max == g)
			{
				h = 120 + 60 * (b - r) / d;
			}
			else
			{
				h = 240 + 60 * (r - g) / d;
			}
		}
		int s = max == 0 ? 0 : 255 * d / max;
		pixels[i] = ((h * 255 / 360) << 16) | (s << 8) | max;
	}
	(*env)->ReleaseIntArrayElements(env, rgb, pixels, 0);
}

/* each pixel to the grey of one byte: channel 0 bits 16-23, 1 bits 8-15, 2 bits 0-7, 3 bits 24-31 */
JNIEXPORT void JNICALL Java_org_garretro_camera_Camera_channel_1select(JNIEnv *env, jclass cls, jintArray rgb, jint width, jint height, jint channel)
{
	static const int shifts[] = { 16, 8, 0, 24 };
	jsize len = (*env)->GetArrayLength(env, rgb);
	jint *pixels = (*env)->GetIntArrayElements(env, rgb, NULL);
	for (jsize i = 0; i < (jsize) width * height && i < len; i++)
	{
		int c = (pixels[i] >> shifts[channel & 3]) & 0xff;
		pixels[i] = (c << 16) | (c << 8) | c;
	}
	(*env)->ReleaseIntArrayElements(env, rgb, pixels, 0);
}
