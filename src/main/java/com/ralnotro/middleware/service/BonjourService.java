package com.ralnotro.middleware.service;

import com.ralnotro.middleware.StatusCode;

import java.util.List;
import java.util.Map;

/**
 * Holds the Bonjour configuration step. The method shown leaves its arguments untouched and always
 * reports success, so callers get an unchanged properties map and connection list.
 */
public class BonjourService
{
    /**
     * Process Bonjour service configuration
     *
     * @param connectionValue
     *            Connection string to be parsed
     * @param properties
     *            HashMap in which parsed properties will be stored
     * @param connectionList
     *            List of connections returned by Bonjour
     *
     * @return
     *            Status of operation
     */
    StatusCode processBonjourConfiguration(String connectionValue, Map<String,Object> properties, List<ServiceInstance> connectionList)
    {
        // Success is returned whatever the input, including null or empty connection strings.
        return StatusCode.STATUS_CODE_SUCCESS;
    }
}
