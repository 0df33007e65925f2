-- Revenue recognition example (ids 6000-6999): seller RV01 with two billing accounts (their bill-to
-- values are set afterwards with AutomationAPI.setBillingAccountCustomFields, see ba1.json/ba2.json),
-- one subscription each to offer RV_OFFER with a ZA01 unit price, sent invoices of March 2024
-- (period 2024-02-26..2024-03-25) with their rated transactions, and terminals.
INSERT INTO crm_seller (id, code, description) VALUES (6001, 'RV01', 'Revenue seller');
INSERT INTO crm_customer (id, code, seller_id) VALUES (6001, 'RV_CUST', 6001);
INSERT INTO ar_customer_account (id, code, customer_id) VALUES (6001, 'RV_CA', 6001);
INSERT INTO billing_billing_account (id, code, customer_account_id) VALUES (6001, 'RV01_P1_RVB1_T1', 6001);
INSERT INTO billing_billing_account (id, code, customer_account_id) VALUES (6002, 'RV01_P2_RVB2_T2', 6001);
INSERT INTO billing_user_account (id, code, billing_account_id) VALUES (6001, 'RV_UA1', 6001);
INSERT INTO billing_user_account (id, code, billing_account_id) VALUES (6002, 'RV_UA2', 6002);
INSERT INTO cat_offer_template (id, code) VALUES (6001, 'RV_OFFER');
INSERT INTO billing_subscription (id, code, user_account_id, offer_id, subscription_date, status) VALUES (6001, 'RV_SUB1', 6001, 6001, '2023-12-10', 'ACTIVE');
INSERT INTO billing_subscription (id, code, user_account_id, offer_id, subscription_date, status) VALUES (6002, 'RV_SUB2', 6002, 6001, '2024-01-10', 'ACTIVE');
INSERT INTO billing_service_instance (id, code, subscription_id, quantity, status) VALUES (6001, 'PR_SLM_SERVER', 6001, 0, 'ACTIVE');
INSERT INTO billing_service_instance (id, code, subscription_id, quantity, status) VALUES (6002, 'PR_SLM_SERVER', 6002, 0, 'ACTIVE');
INSERT INTO cpq_attribute (id, code) VALUES (6001, 'ZA01');
INSERT INTO cpq_attribute_instance (id, service_instance_id, attribute_id, double_value) VALUES (6001, 6001, 6001, 10.0);
INSERT INTO cpq_attribute_instance (id, service_instance_id, attribute_id, double_value) VALUES (6002, 6002, 6001, 20.0);
INSERT INTO billing_billing_run (id, code, status) VALUES (6001, 'RV_BR_202403', 'VALIDATED');
-- 6001 and 6002 are sent, 6003 is not.
INSERT INTO billing_invoice (id, code, billing_run_id, billing_account_id, seller_id, status, invoice_date, amount_without_tax) VALUES (6001, 'RV_INV1', 6001, 6001, 6001, 'SENT', '2024-03-10', 100);
INSERT INTO billing_invoice (id, code, billing_run_id, billing_account_id, seller_id, status, invoice_date, amount_without_tax) VALUES (6002, 'RV_INV2', 6001, 6002, 6001, 'SENT', '2024-03-10', 50);
INSERT INTO billing_invoice (id, code, billing_run_id, billing_account_id, seller_id, status, invoice_date, amount_without_tax) VALUES (6003, 'RV_INV3', 6001, 6001, 6001, 'CREATED', '2024-03-10', 70);
INSERT INTO billing_rated_transaction (id, code, subscription_id, invoice_id) VALUES (6001, 'RV_RT1', 6001, 6001);
INSERT INTO billing_rated_transaction (id, code, subscription_id, invoice_id) VALUES (6002, 'RV_RT2', 6002, 6002);
-- RV-SN-1 is decommissioned in March's period, RV-SN-3 before it, RV-SN-2 is active.
INSERT INTO ing_terminal (id, serial_number, subscription_id, billing_account_id, decommissioning_date) VALUES (6001, 'RV-SN-1', 6001, 6001, '2024-03-05');
INSERT INTO ing_terminal (id, serial_number, subscription_id, billing_account_id) VALUES (6002, 'RV-SN-2', 6001, 6001);
INSERT INTO ing_terminal (id, serial_number, subscription_id, billing_account_id, decommissioning_date) VALUES (6003, 'RV-SN-3', 6002, 6002, '2024-01-05');
