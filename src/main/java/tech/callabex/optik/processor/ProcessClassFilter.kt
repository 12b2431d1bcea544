package tech.callabex.optik.processor
