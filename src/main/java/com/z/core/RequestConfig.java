package com.z.core;

public class RequestConfig {
}
