// Stand-in for a hidden-string call of the first commit (not the real protobuf class, which has no such
// method). It decodes nothing: it returns a four-character placeholder made from its arguments alone,
// the same for the same arguments and different for different pairs of numbers (both count: the pair
// is folded into one number, four base-36 digits of lower case, so it never starts with the capital
// letter that the other four stand-ins put first). The string argument is always empty where the code
// calls it and takes no part.
package com.google.protobuf;

public class AbstractMessageLite$1
{
	public static String startsWith(String s, int a, int b)
	{
		return String.format("%4s", Integer.toString(Math.floorMod(a * 128 + b, 36 * 36 * 36 * 36), 36)).replace(' ', '0');
	}
}
