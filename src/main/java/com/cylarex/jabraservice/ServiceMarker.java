package com.cylarex.jabraservice;

// Package-private marker interface.
interface ServiceMarker {
}
