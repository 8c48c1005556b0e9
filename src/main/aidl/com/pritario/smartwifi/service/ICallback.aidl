package com.pritario.smartwifi.service;

interface ICallback {
}
