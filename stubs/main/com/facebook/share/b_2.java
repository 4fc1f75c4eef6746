// Stand-in for the Facebook SDK's sharer (Sharer): its result type, what a message dialog gives.
package com.facebook.share;

public interface b_2 {
	final class a_2 {
	}
}
