/*
 * Lists the result states the pull-to-refresh views switch between; getAllTypes returns a new
 * array of every constant in declaration order.
 */
package com.fenrivel.halovpnpro.views.pulltorefresh;

public enum PullToRefreshResultType {

	LOAD_SUCCESS,
	LOAD_FAILURE,
	EMPTY,
	LOADING,
	PULL_TO_REFRESH,
	LOADING_HEADER,
	LOAD_NO_NETWORK,
	;

	public static PullToRefreshResultType[] getAllTypes(){
		return new PullToRefreshResultType[]{
				LOAD_SUCCESS,LOAD_FAILURE,EMPTY,LOADING,PULL_TO_REFRESH,LOADING_HEADER,LOAD_NO_NETWORK
		};
	}
}
