/*
 * Stand-in for a Philips (pwc) webcam, for machines without one: loaded with LD_PRELOAD, it
 * answers open, ioctl, read and close for paths that begin with /dev/video (a descriptor of
 * /dev/null serves as the handle) and hands every other call to the C library. All handles share
 * one camera state: V4L2 format and rate, a moving colour gradient as YUV420 frames paced at the
 * frame rate, and the pwc controls, which keep what was set.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/select.h>
#include <linux/videodev2.h>

#include "../src/main/c/pwc-ioctl.h"

struct settings
{
	int quality, gain, shutter, contour, backlight, flicker, noise;
	struct pwc_whitebalance wb;
	struct pwc_leds leds;
};

static const struct settings factory = { 2, -1, -1, -1, 0, 0, 1, { 4, 32768, 32768, 32768, 32768 }, { 100, 0 } };
static struct settings current = factory, user = factory;

static int width = 320, height = 240, fps = 15;
static unsigned frame;
static struct timespec last;

/* the descriptors handed out for /dev/video paths */
static char ours[FD_SETSIZE];

static int is_ours(int fd)
{
	return fd >= 0 && fd < FD_SETSIZE && ours[fd];
}

int open(const char *path, int flags, ...)
{
	static int (*real_open)(const char *, int, ...);
	if (!real_open)
	{
		real_open = dlsym(RTLD_NEXT, "open");
	}
	mode_t mode = 0;
	if (flags & (O_CREAT | O_TMPFILE))
	{
		va_list ap;
		va_start(ap, flags);
		mode = va_arg(ap, mode_t);
		va_end(ap);
	}
	if (strncmp(path, "/dev/video", 10) != 0)
	{
		return real_open(path, flags, mode);
	}
	int fd = real_open("/dev/null", O_RDWR);
	if (fd >= 0 && fd < FD_SETSIZE)
	{
		ours[fd] = 1;
	}
	return fd;
}

int close(int fd)
{
	static int (*real_close)(int);
	if (!real_close)
	{
		real_close = dlsym(RTLD_NEXT, "close");
	}
	if (is_ours(fd))
	{
		ours[fd] = 0;
	}
	return real_close(fd);
}

/* one frame; each frame moves the gradient on */
ssize_t read(int fd, void *buf, size_t count)
{
	static ssize_t (*real_read)(int, void *, size_t);
	if (!real_read)
	{
		real_read = dlsym(RTLD_NEXT, "read");
	}
	if (!is_ours(fd))
	{
		return real_read(fd, buf, count);
	}

	/* wait for the next frame time */
	struct timespec now, next = last;
	next.tv_nsec += 1000000000L / fps;
	if (next.tv_nsec >= 1000000000L)
	{
		next.tv_sec++;
		next.tv_nsec -= 1000000000L;
	}
	clock_gettime(CLOCK_MONOTONIC, &now);
	if (now.tv_sec < next.tv_sec || (now.tv_sec == next.tv_sec && now.tv_nsec < next.tv_nsec))
	{
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
		now = next;
	}
	last = now;
	frame++;

	unsigned char *out = buf;
	size_t ysize = (size_t) width * height, csize = (size_t) (width / 2) * (height / 2);
	size_t i, n = ysize + 2 * csize < count ? ysize + 2 * csize : count;
	for (i = 0; i < n; i++)
	{
		if (i < ysize)
		{
			out[i] = 16 + (i % width * 219 / width + frame * 3) % 220;
		}
		else if (i < ysize + csize)
		{
			out[i] = (i - ysize) % (width / 2) * 255 / (width / 2) + frame;
		}
		else
		{
			out[i] = (i - ysize - csize) / (width / 2) * 255 / (height / 2) - frame * 2;
		}
	}
	return n;
}

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, ...);
	if (!real_ioctl)
	{
		real_ioctl = dlsym(RTLD_NEXT, "ioctl");
	}
	va_list ap;
	va_start(ap, request);
	void *arg = va_arg(ap, void *);
	va_end(ap);
	if (!is_ours(fd))
	{
		return real_ioctl(fd, request, arg);
	}

	int *value = arg;
	struct v4l2_format *fmt = arg;
	struct v4l2_streamparm *parm = arg;
	struct pwc_whitebalance *wb = arg;
	switch (request)
	{
	case VIDIOC_S_FMT:
		width = fmt->fmt.pix.width;
		height = fmt->fmt.pix.height;
		/* fall through: the driver answers with the format it took */
	case VIDIOC_G_FMT:
		fmt->fmt.pix.width = width;
		fmt->fmt.pix.height = height;
		fmt->fmt.pix.pixelformat = V4L2_PIX_FMT_YUV420;
		fmt->fmt.pix.bytesperline = width;
		fmt->fmt.pix.sizeimage = width * height * 3 / 2;
		return 0;
	case VIDIOC_S_PARM:
		fps = parm->parm.capture.timeperframe.denominator / parm->parm.capture.timeperframe.numerator;
		/* fall through */
	case VIDIOC_G_PARM:
		parm->parm.capture.timeperframe.numerator = 1;
		parm->parm.capture.timeperframe.denominator = fps;
		return 0;
	case VIDIOCPWCSUSER: user = current; return 0;
	case VIDIOCPWCRUSER: current = user; return 0;
	case VIDIOCPWCFACTORY: current = factory; return 0;
	case VIDIOCPWCSCQUAL: current.quality = *value; return 0;
	case VIDIOCPWCGCQUAL: *value = current.quality; return 0;
	case VIDIOCPWCSAGC: current.gain = *value; return 0;
	case VIDIOCPWCGAGC: *value = current.gain; return 0;
	case VIDIOCPWCSSHUTTER: current.shutter = *value; return 0;
	case VIDIOCPWCSCONTOUR: current.contour = *value; return 0;
	case VIDIOCPWCGCONTOUR: *value = current.contour; return 0;
	case VIDIOCPWCSBACKLIGHT: current.backlight = *value; return 0;
	case VIDIOCPWCGBACKLIGHT: *value = current.backlight; return 0;
	case VIDIOCPWCSFLICKER: current.flicker = *value; return 0;
	case VIDIOCPWCGFLICKER: *value = current.flicker; return 0;
	case VIDIOCPWCSDYNNOISE: current.noise = *value; return 0;
	case VIDIOCPWCGDYNNOISE: *value = current.noise; return 0;
	case VIDIOCPWCSAWB:
		current.wb.mode = wb->mode;
		/* red and blue are kept only in manual mode */
		if (wb->mode == 3)
		{
			current.wb.manual_red = current.wb.read_red = wb->manual_red;
			current.wb.manual_blue = current.wb.read_blue = wb->manual_blue;
		}
		return 0;
	case VIDIOCPWCGAWB: *wb = current.wb; return 0;
	case VIDIOCPWCSLED: current.leds = *(struct pwc_leds *) arg; return 0;
	case VIDIOCPWCGLED: *(struct pwc_leds *) arg = current.leds; return 0;
	}
	errno = EINVAL;
	return -1;
}
