-- Terminals example: reference data, ids 3000-3999 (reloadable: rows of this range are removed first).
DELETE FROM ing_terminal_history WHERE terminal_id IN (SELECT id FROM ing_terminal WHERE subscription_id BETWEEN 3000 AND 3999);
DELETE FROM ing_terminal WHERE subscription_id BETWEEN 3000 AND 3999;
DELETE FROM ing_decomissioning_history WHERE subscription_id BETWEEN 3000 AND 3999 OR billing_account_id BETWEEN 3000 AND 3999;
DELETE FROM custom_table_row WHERE table_code = 'SLM_FILE';
DELETE FROM billing_wallet_operation WHERE subscription_id BETWEEN 3000 AND 3999;
DELETE FROM cpq_attribute_instance WHERE id BETWEEN 3000 AND 3999;
DELETE FROM billing_service_instance WHERE id BETWEEN 3000 AND 3999;
DELETE FROM billing_subscription WHERE id BETWEEN 3000 AND 3999;
DELETE FROM billing_user_account WHERE id BETWEEN 3000 AND 3999;
DELETE FROM billing_billing_account WHERE id BETWEEN 3000 AND 3999;
DELETE FROM ar_customer_account WHERE id BETWEEN 3000 AND 3999;
DELETE FROM crm_customer WHERE id BETWEEN 3000 AND 3999;
DELETE FROM crm_seller WHERE id BETWEEN 3000 AND 3999;
DELETE FROM cpq_attribute WHERE id BETWEEN 3000 AND 3999;
DELETE FROM cat_offer_template WHERE id BETWEEN 3000 AND 3999;
DELETE FROM billing_cycle WHERE id BETWEEN 3000 AND 3999;

INSERT INTO crm_seller (id, code) VALUES (3001, 'TRM_SELLER');
INSERT INTO crm_customer (id, code, seller_id) VALUES (3002, 'TRM_CUST', 3001);
INSERT INTO ar_customer_account (id, code, customer_id, currency_code) VALUES (3003, 'TRM_CA', 3002, 'EUR');
INSERT INTO billing_cycle (id, code) VALUES (3004, 'TRM_MONTHLY_25TH');
INSERT INTO cat_offer_template (id, code) VALUES (3005, 'TRM_OFFER');
INSERT INTO cpq_attribute (id, code) VALUES (3006, 'ZA01');
-- Next invoice in 3 months and a day: the self-declaration charge covers 3 months.
INSERT INTO billing_billing_account (id, code, customer_account_id, billing_cycle_id, next_invoice_date)
    VALUES (3010, 'TRM_BA', 3003, 3004, DATEADD('DAY', 1, DATEADD('MONTH', 3, CURRENT_DATE)));
INSERT INTO billing_user_account (id, code, billing_account_id) VALUES (3011, 'TRM_UA', 3010);

INSERT INTO billing_subscription (id, code, user_account_id, offer_id, billing_cycle_id, subscription_date, status) VALUES
    (3020, 'TRM_SLM_1', 3011, 3005, 3004, DATE '2024-01-26', 'ACTIVE'),
    (3021, 'TRM_SLM_2', 3011, 3005, 3004, DATE '2024-01-26', 'ACTIVE'),
    (3022, 'TRM_SLM_V2', 3011, 3005, 3004, DATE '2024-01-26', 'ACTIVE'),
    (3023, 'TRM_SELF_1', 3011, 3005, 3004, DATE '2024-01-26', 'ACTIVE'),
    (3024, 'TRM_SELF_ADD', 3011, 3005, 3004, DATE '2024-01-26', 'ACTIVE');
INSERT INTO billing_service_instance (id, code, subscription_id, quantity, status) VALUES
    (3030, 'PR_SLM_SERVER', 3020, 0, 'ACTIVE'),
    (3031, 'PR_SLM_SERVER', 3021, 0, 'ACTIVE'),
    (3032, 'PR_SLM_SERVER', 3022, 0, 'ACTIVE'),
    (3034, 'PR_SELF_DECLARATION', 3024, 0, 'ACTIVE');
-- The self-declaration service: custom field CF_SI_INITIAL_QUANTITY = 10 (Long), kept serialized as the platform keeps it.
INSERT INTO billing_service_instance (id, code, subscription_id, quantity, status, cf_values) VALUES
    (3033, 'PR_SELF_DECLARATION', 3023, 0, 'ACTIVE', X'ACED0005737200116A6176612E7574696C2E486173684D61700507DAC1C31660D103000246000A6C6F6164466163746F724900097468726573686F6C6478703F4000000000000C7708000000100000000174001643465F53495F494E495449414C5F5155414E544954597372000E6A6176612E6C616E672E4C6F6E673B8BE490CC8F23DF0200014A000576616C7565787200106A6176612E6C616E672E4E756D62657286AC951D0B94E08B0200007870000000000000000A78');
-- Unit amount of the self-declaration charge.
INSERT INTO cpq_attribute_instance (id, service_instance_id, attribute_id, double_value) VALUES (3040, 3033, 3006, 2.5);
-- The last period charged on the self-declaration subscriptions.
INSERT INTO billing_wallet_operation (id, code, subscription_id, operation_date, start_date, end_date, quantity) VALUES
    (3050, 'RC_CH_SELF_DECLARATION', 3023, DATE '2024-02-26', DATE '2024-02-25', DATE '2024-03-25', 0),
    (3051, 'RC_CH_SELF_DECLARATION', 3024, DATE '2024-02-26', DATE '2024-02-25', DATE '2024-03-25', 0);
