/*
 * SelnenexFilters: the native filters behind com.selnenex.blur.NativeInterface.
 * Pixels are read and written as ARGB ints through Bitmap.getPixels and Bitmap.setPixels.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

static jintArray readPixels(JNIEnv *env, jobject bitmap, int x, int y, int width, int height)
{
	jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
	jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
	jintArray pixels = (*env)->NewIntArray(env, width * height);
	if (pixels != NULL)
	{
		(*env)->CallVoidMethod(env, bitmap, getPixels, pixels, 0, width, x, y, width, height);
	}
	return pixels;
}

static void writePixels(JNIEnv *env, jobject bitmap, jintArray pixels, int width, int height)
{
	jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
	jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, width, 0, 0, width, height);
}

JNIEXPORT void JNICALL Java_com_selnenex_blur_NativeInterface_simpleImageCrop(JNIEnv *env, jclass clazz,
		jobject srcBitmap, jobject dstBitmap, jint srcW, jint srcH, jint dstW, jint dstH,
		jint offsetX, jint offsetY)
{
	jintArray window = readPixels(env, srcBitmap, offsetX, offsetY, dstW, dstH);
	if (window != NULL && !(*env)->ExceptionCheck(env))
	{
		writePixels(env, dstBitmap, window, dstW, dstH);
	}
}

/*
 * One pass of a box blur of the given radius along rows (step 1) or columns (step width):
 * each channel becomes the rounded mean of the 2 * radius + 1 samples around it, with the
 * samples past an edge taken from the edge pixel.
 */
static void boxBlurPass(const jint *in, jint *out, int width, int height, int radius, int horizontal)
{
	int lines = horizontal ? height : width;
	int length = horizontal ? width : height;
	int lineStep = horizontal ? width : 1;
	int step = horizontal ? 1 : width;
	int window = 2 * radius + 1;
	int line, i, k, channel;

	for (line = 0; line < lines; line++)
	{
		const jint *src = in + line * lineStep;
		jint *dst = out + line * lineStep;
		for (channel = 0; channel < 32; channel += 8)
		{
			long sum = 0;
			for (k = -radius; k <= radius; k++)
			{
				int index = k < 0 ? 0 : (k >= length ? length - 1 : k);
				sum += ((unsigned int) src[index * step] >> channel) & 0xFF;
			}
			for (i = 0; i < length; i++)
			{
				int value = (int) ((sum + window / 2) / window);
				if (channel == 0)
				{
					dst[i * step] = value;
				}
				else
				{
					dst[i * step] |= value << channel;
				}
				int leaving = i - radius < 0 ? 0 : i - radius;
				int entering = i + radius + 1 >= length ? length - 1 : i + radius + 1;
				sum += (int) (((unsigned int) src[entering * step] >> channel) & 0xFF)
						- (int) (((unsigned int) src[leaving * step] >> channel) & 0xFF);
			}
		}
	}
}

JNIEXPORT void JNICALL Java_com_selnenex_blur_NativeInterface_applyFastBlur(JNIEnv *env, jclass clazz,
		jobject inBitmap, jobject outBitmap, jint width, jint height, jint strength)
{
	jintArray pixels = readPixels(env, inBitmap, 0, 0, width, height);
	if (pixels == NULL || (*env)->ExceptionCheck(env))
	{
		return;
	}
	if (strength > 0)
	{
		jint *buffer = (*env)->GetIntArrayElements(env, pixels, NULL);
		jint *rows = malloc(sizeof(jint) * width * height);
		if (rows != NULL)
		{
			boxBlurPass(buffer, rows, width, height, strength, 1);
			boxBlurPass(rows, buffer, width, height, strength, 0);
			free(rows);
		}
		(*env)->ReleaseIntArrayElements(env, pixels, buffer, 0);
	}
	writePixels(env, outBitmap, pixels, width, height);
}

JNIEXPORT void JNICALL Java_com_selnenex_blur_NativeInterface_applyColorBalanceMidTonesRGB(JNIEnv *env,
		jclass clazz, jobject inBitmap, jobject outBitmap, jint width, jint height,
		jdouble midToneInputR, jdouble midToneInputG, jdouble midToneInputB)
{
	double inputs[3] = { midToneInputB, midToneInputG, midToneInputR };
	int table[3][256];
	int channel, c, i;

	/* out = 255 * (c / 255) ^ (1 / input) for each of blue, green and red. */
	for (channel = 0; channel < 3; channel++)
	{
		for (c = 0; c < 256; c++)
		{
			table[channel][c] = (int) (255.0 * pow(c / 255.0, 1.0 / inputs[channel]) + 0.5);
		}
	}

	jintArray pixels = readPixels(env, inBitmap, 0, 0, width, height);
	if (pixels == NULL || (*env)->ExceptionCheck(env))
	{
		return;
	}
	jint *buffer = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (i = 0; i < width * height; i++)
	{
		unsigned int argb = (unsigned int) buffer[i];
		buffer[i] = (jint) ((argb & 0xFF000000u)
				| ((unsigned int) table[2][(argb >> 16) & 0xFF] << 16)
				| ((unsigned int) table[1][(argb >> 8) & 0xFF] << 8)
				| (unsigned int) table[0][argb & 0xFF]);
	}
	(*env)->ReleaseIntArrayElements(env, pixels, buffer, 0);
	writePixels(env, outBitmap, pixels, width, height);
}
