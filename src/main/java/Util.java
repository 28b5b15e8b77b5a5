/*
 * Static helpers: a shared random source with a ranged pick, a masked binary search and a masked
 * quicksort that use the same ordering, a trimmed application-property read, and a sleep that
 * ignores interruption.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class Util {
	public static Random random = new Random(System.currentTimeMillis());

	public static int randomRange(int from, int to) {
		// Inclusive at both ends, in either order: randomRange(5, 2) is 2 plus a value from 0 to
		// 3.
		return Math.min(from, to) + nextBounded(1 + Math.abs(to - from));
	}

	public static int nextBounded(int bound) {
		// A bound of zero makes the remainder throw ArithmeticException.
		return Math.abs(random.nextInt()) % bound;
	}

	public static void setSeed(long seed) {
		random = new Random(seed);
	}

	// Binary search on masked values; a negative mask or upper index means "all bits" or "whole array"
	public static int binarySearch(int[] array, int key, int mask, int high) {
		if (mask < 0) {
			mask = -1;
		}

		if (high < 0) {
			high = array.length - 1;
		}

		// array[0..high] must be ascending by masked value, as quickSort with the same mask leaves
		// it; with repeats, any matching index may come back.
		int low = 0;
		int maskedKey = key & mask;

		while (low <= high) {
			// + binds tighter than >>, so this is (low + high) / 2.
			int mid = low + high >> 1;
			int value;
			if ((value = array[mid] & mask) == maskedKey) {
				return mid;
			}

			if (maskedKey < value) {
				high = mid - 1;
			} else if (maskedKey > value) {
				low = mid + 1;
			}
		}

		return -1;
	}

	public static String getAppProperty(MIDlet midlet, String name) {
		String value;
		if ((value = midlet.getAppProperty(name)) != null) {
			// Null when the property is absent.
			value = value.trim();
		}

		return value;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	// Sorts array[low..high] in place by the masked value
	public static void quickSort(int[] array, int low, int high, int mask) {
		int left = low;
		int start = low;
		int right = high;
		if (high - low >= 1) {
			// array[low] is the pivot. After partitioning it is swapped into right, and each side
			// is then sorted, with inclusive bounds.
			int pivot = array[low];

			while (right > left) {
				while ((array[left] & mask) <= (pivot & mask) && left <= high && right > left) {
					++left;
				}

				while ((array[right] & mask) > (pivot & mask) && right >= low && right >= left) {
					--right;
				}

				if (right > left) {
					int temp;
					temp = array[left];
					array[left] = array[right];
					array[right] = temp;
				}
			}

			left = array[start];
			array[start] = array[right];
			array[right] = left;
			quickSort(array, start, right - 1, mask);
			quickSort(array, right + 1, high, mask);
		}
	}
}
