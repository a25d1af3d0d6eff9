package com.samsung.carnival.sdk.http;

public enum HttpMethod {
	GET, PUT, POST, DELETE
}
