// Stand-in for a hidden-string call of the first commit (not the real protobuf class, which has no such
// method). It decodes nothing: it returns a four-character placeholder made from its arguments alone,
// the same for the same arguments and different for different numbers. The string argument is
// always empty where the code calls it and takes no part.
package com.google.protobuf;

public class ByteString$2
{
	public static String subSequence(String s, int n)
	{
		return String.format("B%3s", Integer.toString(n, 36)).replace(' ', '_');
	}
}
